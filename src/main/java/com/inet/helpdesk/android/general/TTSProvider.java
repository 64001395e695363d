package com.inet.helpdesk.android.general;

import android.app.Activity;
import android.content.Intent;
import android.os.Build;
import android.speech.tts.TextToSpeech;
import android.speech.tts.UtteranceProgressListener;

import com.inet.helpdesk.android.logging.HDLog;

import java.util.HashMap;
import java.util.HashSet;

/**
 * Implementation of a TextToSpeech class. This class will take on text-to-speech initialization and provide the
 * current running status of any text-to-speech task.
 */
public class TTSProvider implements TextToSpeech.OnInitListener
{

    /**
     * Request code for the TTS data check started in speak(). The result is delivered to that
     * activity's onActivityResult under this code.
     */
    public static final int TTS_DATA_CHECK_CODE = 555;

    /**
     * Prefix of every utterance id. stopUtterance ignores ids that do not start with it.
     */
    private static final String UID = "HDMobile TTS";

    private TextToSpeech tts;

    private HashMap<String, String> properties;

    private boolean ttsInitialized;

    private boolean ttsLoaded;

    private boolean running;

    private TTSStateListener listener;

    private HDCompatibilityActivity activity;

    /**
     * Text to speech content that will be read once the text to speech is initialized. This variable is
     * automatically used if not <code>null</code>.
     */
    private String cachedContent;

    /**
     * List of TTS process uids that are currently present.
     */
    private HashSet<String> uidMap = new HashSet<String>();

    /**
     * Returns whether the TTS is available. This is also the case if it has not been initialized yet.
     * 
     * @return <code>true</code> if the text-to-speech engine has been loaded or is not yet initialized.
     */
    public boolean isTTSAvailable()
    {
        // Stays true before onInit so TTS can be offered early. After a failed init it is false,
        // because ttsLoaded never gets set.
        return ( ttsLoaded && tts != null ) || !ttsInitialized;
    }

    /**
     * Initializes this TTS support. This will also take a reference to the calling activity for interaction.
     * 
     * @param activity running activity
     */
    public void init( HDCompatibilityActivity activity )
    {
        // save reference to activity and create new tts instance.
        this.activity = activity;
        // Only starts binding to the engine. onInit is called back later, and tts must not be used
        // for speaking until then.
        tts = new TextToSpeech( activity.getApplication(), this );
        properties = new HashMap<String, String>();
    }

    /**
     * Add state listener for hooking into TTS launch and finish.
     * 
     * @param listener state listener
     */
    public void setListener( TTSStateListener listener )
    {
        this.listener = listener;
    }

    /**
     * Stop the utterance id to stop. If all uids have been stopped, which is always the case if only one is
     * running (default behavior), then this will cause the "speaking ended" event to fire.
     * 
     * @param uid id of caller
     */
    private void stopUtterance( String uid )
    {
        // if the uid is set and matches one in our list and this was the last element
        if ( ( uid != null && uid.startsWith( UID ) && uidMap.remove( uid ) && uidMap.size() == 0 ) )
        {
            // set the state to not running
            running = false;

            // if there is a listener hooked into the event
            if ( listener != null )
            {
                // stop callback
                listener.ttsStopped();
            }
        }
    }

    /**
     * The initialization function the TTS needs to call after it has been constructed.
     */
    public void onInit( int status )
    {
        // if the TTS has been initialized
        ttsInitialized = true;
        // ttsInitialized is set even on failure. After that, speak() neither starts another data
        // check nor speaks.
        if ( status == TextToSpeech.SUCCESS )
        {
            // fire a listener to catch all completed utterances
            int ret;
            // UtteranceProgressListener needs API 15. Older versions only get a completion
            // callback, with no separate error event.
            if ( Build.VERSION.SDK_INT >= Build.VERSION_CODES.ICE_CREAM_SANDWICH_MR1 )
            {
                ret = tts.setOnUtteranceProgressListener( new UtteranceProgressListener()
                {

                    @Override
                    public void onDone( String utteranceId )
                    {
                        stopUtterance( utteranceId );
                    }

                    @Override
                    public void onError( String utteranceId )
                    {
                        // An error also ends the utterance, so running does not stay true after a
                        // failed utterance.
                        stopUtterance( utteranceId );
                    }

                    @Override
                    public void onStart( String utteranceId )
                    {
                    }
                } );
            }
            else
            {
                ret = tts.setOnUtteranceCompletedListener( new TextToSpeech.OnUtteranceCompletedListener()
                {

                    public void onUtteranceCompleted( String utteranceId )
                    {
                        stopUtterance( utteranceId );
                    }
                } );
            }

            // if the return was bad
            if ( ret != TextToSpeech.SUCCESS )
            {
                // This is only logged. Without the listener, running is cleared only by stop() or
                // shutdown().
                HDLog.i( "failed to add utterance completed listener" );
            }

            // mark tts loaded
            ttsLoaded = true;
            // Rebuilds the menu so TTS options reflect the engine that has just loaded.
            activity.rebuildOptionsMenu();
        }

        // if there is cached content, speak it once loaded
        if ( cachedContent != null && ttsLoaded )
        {
            // A null activity makes sure no second data check is started. speak() clears
            // cachedContent before using it.
            speak( null, cachedContent );
        }
    }

    /**
     * When destroying the TTS manager, shutdown the reference.
     */
    public void shutdown()
    {
        // stop running TTS calls
        stop();

        // if a TTS instance exists
        if ( tts != null )
        {
            // shutdown the TTS service
            tts.shutdown();

            // mark the TTS not initialized
            ttsInitialized = false;
        }
    }

    /**
     * Get whether the TTS is currently running.
     * 
     * @return <code>true</code> if the TTS is currently running a text-to-speech process.
     */
    public boolean isRunning()
    {
        return running;
    }

    /**
     * Stop the TTS engine by calling the base stop function. The listener is notified if there were pending
     * utterances.
     */
    public void stop()
    {
        // A manual stop fires ttsStopped only when utterances were still pending.
        stop( true );
    }

    /**
     * Stops the TTS service.
     * 
     * @param calledManually <code>true</code> to notify the listener if there were pending utterances
     */
    private void stop( boolean calledManually )
    {
        // if there are pending utterances
        if ( uidMap.size() > 0 )
        {
            // clear the uid list
            uidMap.clear();

            // if this has been manually called
            if ( calledManually )
            {
                // if there is a listener hooked into the event
                if ( listener != null )
                {
                    // stop callback
                    listener.ttsStopped();
                }
            }
        }

        // if tts instance exists
        if ( tts != null )
        {
            // stop the service
            tts.stop();
        }

        // mark the service not running
        running = false;
    }

    /**
     * Starts the Text-To-Speech functionality.
     * 
     * @param activity calling activity, used to check the TTS data if the TTS is not initialized yet; may be
     *            <code>null</code>
     * @param content the text to read to the user
     */
    public void speak( Activity activity, String content )
    {
        // reset cached content
        cachedContent = null;

        // if the TTS has not been loaded already AND there was an activity to call from
        if ( !ttsInitialized && activity != null )
        {
            // create a new intent to check for tts availability
            Intent intent = new Intent();
            // Starts the engine's data check; the content is kept until onInit finishes loading.
            intent.setAction( TextToSpeech.Engine.ACTION_CHECK_TTS_DATA );

            // start the intent for result and mark this to be cached and read automatically.
            activity.startActivityForResult( intent, TTS_DATA_CHECK_CODE );
            // This content is spoken from onInit only once loading succeeds. A later speak() call
            // replaces or clears it.
            cachedContent = content;
        }
        else if ( isTTSAvailable() )
        {
            // Drops earlier utterances without firing ttsStopped, so the listener sees the new
            // start without a stop in between.
            stop( false );

            // set up the utterance to be distinguishable from other calls
            String uid = UID + String.valueOf( System.currentTimeMillis() );
            // The shared properties map is overwritten on each call. Two calls in the same
            // millisecond get the same id.
            properties.put( TextToSpeech.Engine.KEY_PARAM_UTTERANCE_ID, uid );

            // add the utterance to the map
            uidMap.add( uid );

            // if the TTS service was able to start properly (without receiving an error)
            if ( tts.speak( content, TextToSpeech.QUEUE_FLUSH, properties ) == TextToSpeech.SUCCESS )
            {
                // if there is a listener hooked into the event
                if ( listener != null )
                {
                    // start callback
                    listener.ttsStarted();
                }

                // mark the state as running
                running = true;
            }
            else
            {
                // otherwise stop the TTS
                stop( true );
            }
        }
    }

    /**
     * Interface that returns a TTSProvider instance.
     */
    public interface TTSManager
    {

        /**
         * Returns the TTSProvider mechanism default instance. Never return a new instance, only the instance that
         * has been properly initialized.
         * 
         * @return default TTSProvider instance
         */
        TTSProvider getTTSProvider();
    }

    /**
     * Interface that notifies another element when a tts process has beeen started and when it has been halted by
     * the service.
     */
    public interface TTSStateListener
    {

        /**
         * Called only after the engine has accepted the utterance.
         */
        void ttsStarted();

        /**
         * Called when the last pending utterance finishes or fails, or on a manual stop while
         * utterances are pending.
         */
        void ttsStopped();
    }
}
