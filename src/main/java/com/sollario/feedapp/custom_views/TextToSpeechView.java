/*
 * Shows a text-to-speech player panel: title, description, a paragraph counter, close, play/pause,
 * a download/bookmark button and a seek bar over paragraphs. User actions go out through
 * ITextToSpeechCallback, while position updates from Flutter come in on the shared
 * TextToSpeechSDKLauncher.channel, which each new view takes over as handler during construction.
 * The seek bar works in zero-based indices and the labels show one-based paragraph numbers. Labels
 * prefer translated text from PSLanguageTranslations when it is non-empty. setTextToSpeechCallback
 * must be called before the user touches the panel.
 */
package com.sollario.feedapp.custom_views;

import android.content.Context;
import android.graphics.drawable.Drawable;
import android.text.TextUtils;
import android.util.AttributeSet;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.FrameLayout;
import android.widget.SeekBar;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.appcompat.widget.AppCompatImageView;
import androidx.appcompat.widget.AppCompatSeekBar;
import androidx.core.content.ContextCompat;

import com.sollario.feedapp.R;
import com.sollario.feedapp.TextToSpeechSDKLauncher;
import com.sollario.reader_sdk.util.PSLanguageTranslations;

import io.flutter.plugin.common.MethodCall;
import io.flutter.plugin.common.MethodChannel;

import java.util.HashMap;

public class TextToSpeechView extends FrameLayout implements MethodChannel.MethodCallHandler {

    private Context mContext;
    private View rootView;
    private TextView tvTitle, tvDesc, tvCount, btnClose;
    private AppCompatImageView imgPlay, imgDownload, imgPause;
    private AppCompatSeekBar seekBar;
    /**
     * Set by setTextToSpeechCallback. The click, seek-stop and pauseTTS paths call it without a
     * null check.
     */
    private ITextToSpeechCallback textToSpeechCallback;

    /**
     * Kept only to choose the icon's content description in setBookMarked.
     */
    private boolean isBookMarked;

    public TextToSpeechView(@NonNull Context context) {
        super(context);
        init(context);
    }

    public TextToSpeechView(@NonNull Context context, @Nullable AttributeSet attrs) {
        super(context, attrs);
        init(context);
    }

    public TextToSpeechView(@NonNull Context context, @Nullable AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
        init(context);
    }

    /**
     * All three constructors end here. A Flutter channel holds a single handler, so registering
     * replaces any earlier one and the most recently built view receives the calls; if the channel
     * is still null, this view gets no updates.
     */
    private void init(Context context) {
        mContext = context;
        try {
            if (TextToSpeechSDKLauncher.channel != null) {
                TextToSpeechSDKLauncher.channel.setMethodCallHandler(this);
            }
            // initView must run first, because setupSeekBar and setUpLanguageTranslations use the
            // views it looks up.
            initView();
            setupSeekBar();
            setUpLanguageTranslations();
        } catch (Throwable e) {
            e.printStackTrace();
        }
    }

    private void initView() {
        try {
            final LayoutInflater layoutInflater = (LayoutInflater) mContext.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
            if (layoutInflater != null) {
                // Inflated without attaching, then added once by addView below.
                rootView = layoutInflater.inflate(R.layout.layout_text_to_speech_view, this, false);
                if (rootView != null) {
                    tvTitle = rootView.findViewById(R.id.tvTitle);
                    tvDesc = rootView.findViewById(R.id.tvDesc);
                    tvCount = rootView.findViewById(R.id.tvCount);
                    btnClose = rootView.findViewById(R.id.btnClose);
                    imgPlay = rootView.findViewById(R.id.imgPlay);
                    imgDownload = rootView.findViewById(R.id.imgDownload);
                    imgPause = rootView.findViewById(R.id.imgPause);
                    seekBar = rootView.findViewById(com.sollario.pangmasa.R.id.seekBar);

                    btnClose.setOnClickListener(v -> textToSpeechCallback.onClose());
                    // Play and pause swap visibility so only one shows at a time; togglePlayback
                    // receives true when play is tapped and false when pause is tapped.
                    imgPlay.setOnClickListener(v -> {
                        imgPlay.setVisibility(GONE);
                        imgPause.setVisibility(VISIBLE);
                        textToSpeechCallback.togglePlayback(true);
                    });

                    imgPause.setOnClickListener(v -> {
                        imgPause.setVisibility(GONE);
                        imgPlay.setVisibility(VISIBLE);
                        textToSpeechCallback.togglePlayback(false);
                    });

                    imgDownload.setOnClickListener(v -> {
                        textToSpeechCallback.onBookmarkClicked();
                    });

                    // The inflated layout has no parent, so getRootView returns rootView itself.
                    addView(rootView.getRootView());
                }
            }
        } catch (Throwable e) {
            e.printStackTrace();
        }
    }

    /**
     * Each translated string replaces the layout text only when non-empty; with no instance, the
     * layout defaults stay.
     */
    private void setUpLanguageTranslations(){
        PSLanguageTranslations psLanguageTranslations = PSLanguageTranslations.getInstance();
        if (psLanguageTranslations != null){
            if (!TextUtils.isEmpty(psLanguageTranslations.textToSpeechTitle)){
                tvTitle.setText(psLanguageTranslations.textToSpeechTitle);
            }
            if (!TextUtils.isEmpty(psLanguageTranslations.textToSpeechDescription)){
                tvDesc.setText(psLanguageTranslations.textToSpeechDescription);
            }
            if (!TextUtils.isEmpty(psLanguageTranslations.close)){
                btnClose.setText(psLanguageTranslations.close);
            }
        }
    }

    private void setupSeekBar() {
        try {
            // Labels are one-based: progress 0 with max 9 shows paragraph 1/10.
            updateParagraphLabel(seekBar.getProgress() + 1, seekBar.getMax() + 1);
            seekBar.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener() {
                @Override
                public void onProgressChanged(SeekBar seekBar, int progress, boolean fromUser) {
                    // Runs on every change, including setProgress calls from onMethodCall, so the
                    // label follows playback as well as dragging.
                    updateParagraphLabel(seekBar.getProgress() + 1, seekBar.getMax() + 1);
                }

                @Override
                public void onStartTrackingTouch(SeekBar seekBar) {

                }

                @Override
                public void onStopTrackingTouch(SeekBar seekBar) {
                    // Reports the zero-based index, and only when a drag ends, so programmatic
                    // moves are not echoed back.
                    textToSpeechCallback.onSeekBarChanged(seekBar.getProgress());
                }
            });
        } catch (Throwable e) {
            e.printStackTrace();
        }
    }

    private void updateParagraphLabel(int progress, int max) {
        try {
            // The visible text uses "/" and the screen-reader description uses "of". A translated
            // paragraphs word replaces the text, and the description too only when "of" is also
            // translated.
            tvCount.setText(mContext.getString(R.string.paragraph) + " " + progress + "/" + max);
            tvCount.setContentDescription(mContext.getString(R.string.paragraph) + " " + progress + " of " + max);
            PSLanguageTranslations psLanguageTranslations = PSLanguageTranslations.getInstance();
            if (psLanguageTranslations != null && !TextUtils.isEmpty(psLanguageTranslations.paragraphs)){
                tvCount.setText(psLanguageTranslations.paragraphs + " " + progress + "/" + max);
                if (!TextUtils.isEmpty(psLanguageTranslations.of)){
                    tvCount.setContentDescription(psLanguageTranslations.paragraphs + " " + progress + " " + psLanguageTranslations.of + " " + max);
                }
            }
        } catch (Throwable e) {
            e.printStackTrace();
        }
    }

    public void setTextToSpeechCallback(ITextToSpeechCallback callback) {
        this.textToSpeechCallback = callback;
    }

    @Override
    public void onMethodCall(@NonNull MethodCall call, @NonNull MethodChannel.Result result) {
        try {
            // Handles Flutter calls: updateSeekBar moves to a paragraph, seekBarMaxSize sets the
            // count and current index, resetSeekBar shows the play button without calling the
            // callback. Other method names are ignored.
            switch (call.method) {
                case "updateSeekBar":
                    if (call.arguments != null) {
                        HashMap<String, Object> arguments = (HashMap<String, Object>) call.arguments;
                        // The cast expects an Integer; a missing key unboxes null and throws,
                        // which the catch below prints.
                        int currentIndex = (int) arguments.get("currentIndex");
                        seekBar.setProgress(currentIndex);
                    }
                    break;
                case "seekBarMaxSize":
                    if (call.arguments != null) {
                        HashMap<String, Object> arguments = (HashMap<String, Object>) call.arguments;
                        int max = (int) arguments.get("max");
                        int currentPlayIndex = (int) arguments.get("playIndex");
                        // Flutter sends a paragraph count and the seek bar max is the last index:
                        // max 5 gives indices 0 to 4 and labels up to 5/5. The max is set before
                        // the progress so a new playIndex is not clamped to the old, smaller
                        // range.
                        seekBar.setMax(max - 1);
                        seekBar.setProgress(currentPlayIndex);
                    }
                    break;
                case "resetSeekBar":
                    imgPause.setVisibility(GONE);
                    imgPlay.setVisibility(VISIBLE);
                    break;
            }
        } catch (Throwable e) {
            e.printStackTrace();
        }
    }

    /**
     * True shows the delete icon and description, false shows the download icon and description.
     */
    public void setBookMarked(boolean isBookMarked) {
        try {
            this.isBookMarked = isBookMarked;
            Drawable bookmarkDrawable;
            if (isBookMarked) {
                bookmarkDrawable = ContextCompat.getDrawable(mContext, R.drawable.text_to_speech_delete_white);
            } else {
                bookmarkDrawable = ContextCompat.getDrawable(mContext, R.drawable.text_to_speech_download_white);
            }

            String contentDescription = this.isBookMarked ?
                    mContext.getString(R.string.tts_delete_content_description) :
                    mContext.getString(R.string.tts_download_content_description);

            imgDownload.setContentDescription(contentDescription);
            imgDownload.setImageDrawable(bookmarkDrawable);
        } catch (Throwable e) {
            e.printStackTrace();
        }
    }

    /**
     * Forces the paused state from outside, with the same effect as tapping pause, including
     * togglePlayback(false).
     */
    public void pauseTTS() {
        imgPlay = rootView.findViewById(R.id.imgPlay);
        imgPause = rootView.findViewById(R.id.imgPause);
        imgPause.setVisibility(GONE);
        imgPlay.setVisibility(VISIBLE);
        textToSpeechCallback.togglePlayback(false);
    }

    /**
     * Implemented by the host and used for every user action on the panel.
     */
    public interface ITextToSpeechCallback {

        void onClose();

        void togglePlayback(boolean isStopped);

        /**
         * Receives the zero-based paragraph index.
         */
        void onSeekBarChanged(int progress);

        void onBookmarkClicked();
    }
}
