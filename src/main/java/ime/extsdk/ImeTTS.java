/*
 * Asks another component to speak text by broadcasting the TTS_SPEACK action with a two-element
 * string array: a fixed tag, then the text.
 */
package ime.extsdk;

import android.content.Context;
import android.content.Intent;

import ime.extsdk.utils.Logger;

public class ImeTTS {
	private static final Logger LOGGER = new Logger(ImeTTS.class);
	
	public static void speakerText(Context context, String tts){
		String[] data = new String[2];
		data[0] = "menu";
		data[1] = tts;
		Intent intent = new Intent("ime.service.intent.action.TTS_SPEACK");
		intent.putExtra("param", data);
		context.sendBroadcast(intent);
		LOGGER.info("--->speakerText : " + tts);
	}
}
