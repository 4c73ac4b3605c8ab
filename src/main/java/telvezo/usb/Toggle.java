/*
 * Holds one on/off flag, initially off; only this package can create one.
 */
package telvezo.usb;

public final class Toggle {

	private boolean enabled;

	Toggle() {
	}

	public boolean isEnabled() {
		return enabled;
	}

	public void setEnabled(boolean enabled) {
		this.enabled = enabled;
	}

}
