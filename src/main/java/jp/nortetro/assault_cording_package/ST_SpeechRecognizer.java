/*
 * Wraps the platform speech recognizer as a process-wide singleton that is also its own
 * RecognitionListener. init creates the recognizer once from ST_ResManager.context and registers
 * the instance, and each later init only swaps the app's listener. listening starts a free-form
 * recognition session and cancel stops it. The ready, end-of-speech, error and final-result
 * callbacks are logged and forwarded to the current listener, while the other callbacks do
 * nothing.
 */
package jp.nortetro.assault_cording_package;

import android.content.Intent;
import android.os.Bundle;
import android.speech.RecognitionListener;
import android.speech.RecognizerIntent;
import android.speech.SpeechRecognizer;

import java.util.ArrayList;

public class ST_SpeechRecognizer implements RecognitionListener{
    private static ST_SpeechRecognizer INSTANCE = null;
    private static SpeechRecognizer recognizer;
    private static ST_OnSpeechRecognizeListener listener;
    /**
     * Must run before listening(), which uses the recognizer without a null check; repeat calls
     * keep the same recognizer and only replace the listener.
     */
    public static void init(ST_OnSpeechRecognizeListener listener){
        if(INSTANCE == null){
            INSTANCE = new ST_SpeechRecognizer();
            recognizer = SpeechRecognizer.createSpeechRecognizer(ST_ResManager.context);
            recognizer.setRecognitionListener(INSTANCE);
        }
        ST_SpeechRecognizer.listener = listener;
    }
    public static void listening(){
        Intent intent = new Intent(RecognizerIntent.ACTION_RECOGNIZE_SPEECH);
        // The free-form model is meant for dictation-style input rather than short search phrases.
        intent.putExtra(RecognizerIntent.EXTRA_LANGUAGE_MODEL, "free_form");
        intent.putExtra(RecognizerIntent.EXTRA_CALLING_PACKAGE, ST_ResManager.context.getPackageName());

        recognizer.startListening(intent);
    }

    public static void cancel(){
        if(recognizer != null) recognizer.cancel();
    }

    @Override
    public void onError(int error) {
        // Known codes only add a log line here; every code, including unlisted ones, still reaches
        // the listener below.
        switch (error) {
            case SpeechRecognizer.ERROR_NETWORK_TIMEOUT: // 1
                ST_Log.w("エラー >> ネットワークタイムアウト");
                break;

            case SpeechRecognizer.ERROR_NETWORK: // 2
                ST_Log.w("エラー >> ネットワークエラー");
                break;

            case SpeechRecognizer.ERROR_SERVER: // 4
                ST_Log.w("エラー >> サーバーエラー");
                break;

            case SpeechRecognizer.ERROR_CLIENT: //5
                ST_Log.w("エラー >> 端末内エラー");
                break;

            case SpeechRecognizer.ERROR_SPEECH_TIMEOUT: //6
                ST_Log.w("エラー >> 音声入力なし");
                break;

            case SpeechRecognizer.ERROR_NO_MATCH: // 7
                ST_Log.w("エラー >> 認識結果なし");
                break;
            case SpeechRecognizer.ERROR_RECOGNIZER_BUSY://8
                ST_Log.w("エラー >> RecognitionService 応答なし");
                break;
            case SpeechRecognizer.ERROR_INSUFFICIENT_PERMISSIONS://9
                ST_Log.w("エラー >> 権限エラー");
                break;
            default:
                break;
        }
        // With no listener set, the error is only logged.
        if(listener!=null) listener.onSpeechRecognizerError(error);
    }
    @Override
    public void onReadyForSpeech(Bundle params) {
        ST_Log.i("Ready for speech");
        if(listener!=null) listener.onSpeechRecognizerReady();
    }

    @Override
    public void onBeginningOfSpeech() {
    }
    @Override
    public void onEndOfSpeech() {
        ST_Log.i("End of speech");
        if(listener!=null) listener.onSpeechRecognizerEndOfSpeech();
    }
    @Override
    public void onBufferReceived(byte[] buffer) {

    }

    @Override
    public void onEvent(int eventType, Bundle params) {
    }

    @Override
    public void onPartialResults(Bundle partialResults) {
    }

    @Override
    public void onResults(Bundle results) {
        ST_Log.i("SpeechRecognizer Completed >> "+results.toString());
        ArrayList<String> resultsString = results.getStringArrayList(SpeechRecognizer.RESULTS_RECOGNITION);

        String[] result;
        // A missing or empty result list is passed on as null rather than as an empty array, so
        // listeners must check for null.
        if( results!=null && resultsString!=null && resultsString.size()>0 ){
            result = resultsString.toArray(new String[0]);
        }else{
            result = null;
        }
        ST_Log.i(result);
        if(listener!=null) listener.onSpeechRecognizerResults(result);
    }

    @Override
    public void onRmsChanged(float rmsdB) {
    }
    /**
     * Implemented by callers of init. Each method mirrors one forwarded callback, and results
     * holds the recognizer's candidate strings in the order it returned them.
     */
    public interface ST_OnSpeechRecognizeListener{
        void onSpeechRecognizerReady();
        void onSpeechRecognizerEndOfSpeech();
        /**
         * @param error エラーコード
         */
        void onSpeechRecognizerError(int error);
        void onSpeechRecognizerResults(String[] results);
    }
}
