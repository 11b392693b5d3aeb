/*
 * Checks that PairingCode builds the pairing URL from a strictly formatted device id, and renders
 * that URL as a QR matrix. The matrix must decode back to the same URL and keep a quiet margin
 * around the code.
 */
package app.cylevel.tv;

import static org.junit.Assert.*;

import com.google.zxing.BinaryBitmap;
import com.google.zxing.RGBLuminanceSource;
import com.google.zxing.common.BitMatrix;
import com.google.zxing.common.HybridBinarizer;
import com.google.zxing.qrcode.QRCodeReader;
import org.junit.Test;

public class PairingCodeRulesTest {
    @Test public void deviceIdIsValidatedAndTheCodeFillsTheSquare() throws Exception {
        // Lower-case hex is upper-cased and placed after the '#portal?device=' fragment.
        String url = PairingCode.url("https://portal.example", "0a:1b:2c:3d:4e:5f");
        assertEquals("https://portal.example/#portal?device=0A:1B:2C:3D:4E:5F", url);
        // Refused inputs: five groups, hyphens, a non-hex digit, a trailing colon and a trailing
        // newline.
        for (String bad : new String[]{"0a:1b:2c:3d:4e", "0a-1b-2c-3d-4e-5f", "0g:1b:2c:3d:4e:5f", "0a:1b:2c:3d:4e:5f:", "0a:1b:2c:3d:4e:5f\n"})
            assertThrows(bad, IllegalArgumentException.class, () -> PairingCode.url("https://portal.example", bad));
        BitMatrix matrix = PairingCode.matrix(url, 300);
        assertEquals("300x300", matrix.getWidth() + "x" + matrix.getHeight());
        int[] pixels = new int[300 * 300];
        // Dark modules become opaque black pixels and light ones opaque white, so ZXing can decode
        // the rendered image.
        for (int i = 0; i < pixels.length; i++) pixels[i] = matrix.get(i % 300, i / 300) ? 0xff000000 : 0xffffffff;
        BinaryBitmap image = new BinaryBitmap(new HybridBinarizer(new RGBLuminanceSource(300, 300, pixels)));
        assertEquals(url, new QRCodeReader().decode(image).getText());
        // The first dark pixel in row order is the corner of the top-left finder pattern, whose
        // dark run along that row is 7 modules wide.
        int y = 0, x = 0, run = 0;
        while (!matrix.get(x, y)) if (++x == 300) { x = 0; y++; }
        while (matrix.get(x + run, y)) run++;
        // A margin of at least 4/7 of that run means a four-module quiet zone; a 140-pixel run
        // gives 20-pixel modules and needs x and y of at least 80.
        assertTrue(x + "/" + run, x * 7 >= 4 * run && y * 7 >= 4 * run);
    }
}
