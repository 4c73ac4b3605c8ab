/*
 * Names the three 4:2:0 layouts the encoder takes, each carried as an integer code that fromCode
 * turns back into the constant.
 */
package telvezo.usb;

/**
 * The video encoder of the recorder: the 4:2:0 layout it takes uncompressed frames in.
 */
public interface VideoEncoder {

	enum ColorFormat {
		YUV420P(1), YUV420SP(2), YVU420SP(3);

		private final int code;

		ColorFormat(int code) {
			this.code = code;
		}

		int getCode() {
			return code;
		}

		/**
		 * A linear search over values(); a code none of the three carries gives null, so callers
		 * must check before use.
		 */
		static ColorFormat fromCode(int code) {
			for (ColorFormat cf : values())
				if (cf.code == code)
					return cf;
			return null;
		}
	}
}
