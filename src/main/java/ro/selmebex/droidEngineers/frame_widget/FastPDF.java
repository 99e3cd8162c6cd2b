/*
 * An Application subclass that stores its instance when it is constructed and rebuilds a key
 * string from fragments spread over other classes.
 */
package ro.selmebex.droidEngineers.frame_widget;

import android.app.Application;
import android.util.Base64;

public class FastPDF extends Application
{

	private static FastPDF instance;
	public FastPDF() 
	{
		instance=this;
	}

	static String buildKey()
	{
		 String combined = WidgetCacheManager.encodedConfig+BuyFullVersion.encodedConfig+TouchState.payload+Configure.encodedKey+MainActivity.encodedPart+ConfigStrings.data+MyWidget.encodedPayload+WidgetImageHelper.encodedData; 
		 return decodeXor(combined,LabelStrings.labels);
	}
	/**
	 * Base64-decodes the input, then XORs byte i with key byte i % (key length − 1), so the key's
	 * last byte is never used. With a 5-byte key, for example, bytes 0–3 repeat.
	 */
	public static String decodeXor(String encoded, String key)
	{
		byte[] decoded = Base64.decode(encoded,Base64.DEFAULT);
	    int len = decoded.length;
	    byte[] keyBytes = key.getBytes();
	    int kLen = keyBytes.length - 1;
	
	    byte[] out = new byte[len];
	    for (int i = 0; i < len; i++)
	       out[i] = (byte) (decoded[i] ^ keyBytes[i % kLen]);
	
	    return new String(out);
	}
}
