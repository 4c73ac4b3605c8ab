/*
 * Checks that the thermal renderer rounds each label to the nearest whole degree, using the same
 * temperature in all three units. A canvas subclass records every string passed to drawText and
 * draws nothing. The private drawTemperatureLabel is then called through reflection once per unit.
 */
package telvezo.app.usbcamera;

import static org.junit.Assert.assertEquals;
import static org.robolectric.util.ReflectionHelpers.ClassParameter.from;

import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Paint;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.util.ReflectionHelpers;

import java.util.ArrayList;
import java.util.List;

/** The rule the thermal view's temperature labels rest on: each unit rounded to the nearest degree. */
@RunWith(RobolectricTestRunner.class)
public class ThermalLabelTest {

	@Test
	public void labelsRoundTheTemperatureToTheNearestDegree() {
		ThermalRenderer renderer = new ThermalRenderer();
		List<String> texts = new ArrayList<>();
		// The bitmap is only there so the Canvas can be built; the override keeps the text in call
		// order, so the list order is the unit order below.
		Canvas canvas = new Canvas(Bitmap.createBitmap(240, 180, Bitmap.Config.RGB_565)) {
			@Override
			public void drawText(String text, float x, float y, Paint paint) {
				texts.add(text);
			}
		};
		// The unit is set before each call, so each call adds one label in that unit.
		for (int unit : new int[] { ThermalRenderer.UNIT_CELSIUS, ThermalRenderer.UNIT_FAHRENHEIT, ThermalRenderer.UNIT_KELVIN }) {
			renderer.setTempUnit(unit);
			// 299.35 K is 26.2 °C and 79.16 °F.
			ReflectionHelpers.callInstanceMethod(renderer, "drawTemperatureLabel", from(Canvas.class, canvas),
					from(int.class, 80), from(int.class, 60), from(int.class, 3), from(int.class, 40),
					from(int.class, 30), from(double.class, 299.35), from(Paint.class, new Paint()));
		}
		// 26.2 rounds to 26, 79.16 to 79 and 299.35 to 299; Celsius and Fahrenheit are padded with
		// a leading space to three digits, while Kelvin already has three.
		assertEquals(List.of(" 26\u00B0C", " 79F", "299K"), texts);
	}
}
