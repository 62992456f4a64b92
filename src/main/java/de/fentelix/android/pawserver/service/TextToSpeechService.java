package de.fentelix.android.pawserver.service;

import android.content.Context;
import android.speech.tts.TextToSpeech;

import java.util.Locale;
import java.util.concurrent.CountDownLatch;

/**
 * Wraps TextToSpeech and turns its asynchronous initialisation into a blocking init() call using a
 * latch that onInit releases.
 */
public class TextToSpeechService implements TextToSpeech.OnInitListener {
	private TextToSpeech textToSpeech;
	private CountDownLatch countdownLatch;
	private int status;

	/**
	 * Inits the text to speech service and waits for it to initialize
	 * 
	 * @param context
	 * @return The status as an OnInitListener status (-1 on error)
	 */
	public Integer init(Context context) {
		countdownLatch = new CountDownLatch(1);
		textToSpeech = new TextToSpeech(context, this);
		
		try
        {
			// Blocks until onInit runs. An interrupt returns -1 instead.
			countdownLatch.await();
        }
        catch (InterruptedException e)
        {
	        e.printStackTrace();
	        status = TextToSpeech.ERROR;
        }
		return status;
	}
	
	public Integer speak(String text, Locale locale){
		Integer returnValue;
		if (textToSpeech!=null) {
			// Returns the setLanguage code when data is missing or unsupported, 0 once queued, and
			// -1 if init() was never called. QUEUE_FLUSH drops any pending utterance.
			int result = textToSpeech.setLanguage(locale);
			if (result==TextToSpeech.LANG_MISSING_DATA || result==TextToSpeech.LANG_NOT_SUPPORTED){
				// Language data is missing or the language is not supported.
				returnValue = result;
			} else {
				textToSpeech.speak(text, TextToSpeech.QUEUE_FLUSH, null);
				returnValue = TextToSpeech.SUCCESS;
			}
		} else {
			// The Engine is not available
			returnValue = TextToSpeech.ERROR;
		}
		return returnValue;
	}

	public int getStatus() {
		return status;
	}

	@Override
	public void onInit(int status) {
		// The status is stored before countDown so that init() sees it after await returns.
		this.status = status;
		countdownLatch.countDown();
	}

	public void shutdown() {
		if (textToSpeech!=null){
			textToSpeech.shutdown();
		}

	}
}
