/*
 * Checks TextToSpeechView under Robolectric, with TextToSpeechSDKLauncher attached to a
 * LocalMessenger as the view's callback so both directions of the Flutter channel can be observed.
 * Flutter's calls are played in through invokeFromDart, and the panel's reports are captured as
 * "method arguments" strings. The tests cover the default and translated texts, Flutter driving
 * the seek bar and icons, user actions reaching Flutter, and the bookmark toggle.
 */
package com.sollario.feedapp.custom_views;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.view.View;
import android.widget.SeekBar;
import android.widget.TextView;

import androidx.appcompat.app.AppCompatActivity;
import androidx.appcompat.widget.AppCompatImageView;

import com.sollario.feedapp.R;
import com.sollario.feedapp.TextToSpeechSDKLauncher;
import com.sollario.reader_sdk.util.PSLanguageTranslations;

import io.flutter.embedding.engine.plugins.FlutterPlugin.FlutterPluginBinding;
import io.flutter.plugin.common.LocalMessenger;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

@RunWith(RobolectricTestRunner.class)
public class TextToSpeechViewTest {

    private final LocalMessenger messenger = new LocalMessenger();
    private final FlutterPluginBinding binding = new FlutterPluginBinding(messenger);
    private final TextToSpeechSDKLauncher launcher = new TextToSpeechSDKLauncher();
    private final List<String> flutter = new ArrayList<>();
    /**
     * Set by show() and read by text(), so every test calls show() before it looks up any view.
     */
    private TextToSpeechView view;

    @Before
    public void attach() {
        launcher.onAttachedToEngine(binding);
        messenger.setDartHandler(TextToSpeechSDKLauncher.CHANNEL_NAME, (call, result) -> flutter.add(call.method + " " + call.arguments));
    }

    @After
    public void detach() {
        launcher.onDetachedFromEngine(binding);
        PSLanguageTranslations translations = PSLanguageTranslations.getInstance();
        // The translations are a shared singleton, so the three fields the tests set are cleared
        // to keep them from leaking into later tests.
        translations.textToSpeechTitle = translations.close = translations.paragraphs = null;
    }

    /**
     * Builds a new activity and view on every call, so a second show() picks up translation
     * changes made after the first.
     */
    private TextToSpeechView show() {
        AppCompatActivity activity = Robolectric.buildActivity(AppCompatActivity.class).setup().get();
        view = new TextToSpeechView(activity);
        view.setTextToSpeechCallback(launcher);
        activity.setContentView(view);
        return view;
    }

    private String text(int id) {
        return ((TextView) view.findViewById(id)).getText().toString();
    }

    private void fromFlutter(String method, Map<String, Object> arguments) {
        // Arguments are copied into a mutable HashMap; null sends the call with no arguments.
        messenger.invokeFromDart(TextToSpeechSDKLauncher.CHANNEL_NAME, method, arguments == null ? null : new HashMap<>(arguments));
    }

    @Test
    public void panelShowsItsOwnTextsOrTheTranslations() {
        show();
        // Without translations the panel uses its own English texts and starts at paragraph 1 of
        // 101.
        assertEquals("Listen", text(R.id.tvTitle));
        assertEquals("Paragraph 1/101", text(R.id.tvCount));

        PSLanguageTranslations translations = PSLanguageTranslations.getInstance();
        translations.textToSpeechTitle = "Hören";
        translations.close = "Schließen";
        translations.paragraphs = "Absatz";
        show();
        assertEquals("Hören", text(R.id.tvTitle));
        // No description translation is set, so that text keeps the view's own wording while the
        // others change.
        assertEquals("Have this article read aloud", text(R.id.tvDesc));
        assertEquals("Schließen", text(R.id.btnClose));
        assertEquals("Absatz 1/101", text(R.id.tvCount));
    }

    @Test
    public void flutterMovesTheBarAndResetsTheIcons() {
        show();
        // Indexes are zero-based and shown plus one: playIndex 2 of 10 reads Paragraph 3/10, and
        // currentIndex 5 then reads 6/10.
        fromFlutter("seekBarMaxSize", Map.of("max", 10, "playIndex", 2));
        assertEquals("Paragraph 3/10", text(R.id.tvCount));
        fromFlutter("updateSeekBar", Map.of("currentIndex", 5));
        assertEquals("Paragraph 6/10", text(R.id.tvCount));
        // A map without the currentIndex key leaves the bar where it was.
        fromFlutter("updateSeekBar", Map.of("index", 7));
        assertEquals("Paragraph 6/10", text(R.id.tvCount));

        view.findViewById(R.id.imgPlay).performClick();
        // resetSeekBar brings the play icon back even after a click has swapped it for pause.
        fromFlutter("resetSeekBar", null);
        assertEquals(View.VISIBLE, view.findViewById(R.id.imgPlay).getVisibility());
        assertEquals(View.GONE, view.findViewById(R.id.imgPause).getVisibility());
    }

    @Test
    public void userActionsReachFlutter() {
        show();
        // Play and pause swap visibility, and each click reports the new state: true after play,
        // false after pause.
        view.findViewById(R.id.imgPlay).performClick();
        assertEquals(View.VISIBLE, view.findViewById(R.id.imgPause).getVisibility());
        view.findViewById(R.id.imgPause).performClick();
        view.findViewById(R.id.imgPlay).performClick();
        // pauseTTS restores the play icon and reports togglePlayback false, just as a pause click
        // does.
        view.pauseTTS();
        assertEquals(View.VISIBLE, view.findViewById(R.id.imgPlay).getVisibility());
        view.findViewById(R.id.btnClose).performClick();
        view.findViewById(R.id.imgDownload).performClick();
        // The seek bar id comes from a different R class than the other views.
        SeekBar seekBar = view.findViewById(com.sollario.pangmasa.R.id.seekBar);
        seekBar.setProgress(4);
        // Progress is reported only when tracking stops, so onStopTrackingTouch is called directly
        // after setting progress 4; the list holds just one seek event, so setting the progress
        // alone sent nothing.
        shadowOf(seekBar).getOnSeekBarChangeListener().onStopTrackingTouch(seekBar);
        assertEquals(List.of("togglePlayback true", "togglePlayback false", "togglePlayback true", "togglePlayback false",
                "onClose null", "onBookmarkClicked null", "onSeekBarChanged 4"), flutter);
    }

    @Test
    public void bookmarkSwapsIconAndDescription() {
        show();
        AppCompatImageView bookmark = view.findViewById(R.id.imgDownload);
        // setBookMarked changes only the icon and its content description, and sends nothing to
        // Flutter.
        view.setBookMarked(true);
        assertEquals("Remove bookmark", bookmark.getContentDescription());
        assertEquals(R.drawable.text_to_speech_delete_white, shadowOf(bookmark.getDrawable()).getCreatedFromResId());
        view.setBookMarked(false);
        assertEquals("Bookmark", bookmark.getContentDescription());
        assertEquals(R.drawable.text_to_speech_download_white, shadowOf(bookmark.getDrawable()).getCreatedFromResId());
        assertTrue(flutter.isEmpty());
    }
}
