/*
 * Lists the AUDIO and VIDEO media kinds; fromName throws for unknown names.
 */
package telvezo.usb;

public enum MediaType {

	AUDIO, VIDEO;

	public static MediaType fromName(String name) {
		return Enum.valueOf(MediaType.class, name);
	}

	public static MediaType[] getAll() {
		return values().clone();
	}

}
