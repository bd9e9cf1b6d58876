/*
 * Plays one video full screen, with no title bar and with standard media controls. launch passes
 * the path as the "video" extra, which onCreate reads back.
 */
package norlator.mobile.wub.de.apothekeelixier.ui.video;

import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.view.Window;
import android.view.WindowManager;
import android.widget.MediaController;
import android.widget.VideoView;

import norlator.mobile.wub.de.apothekeelixier.ui.base.NorlatorBaseActivity;
import norlator.mobile.wub.de.apothekeelixier.utils.AppLog;

import mobile.wub.de.SertuernerApothekeEverswinkel.R;

public class VideoActivity extends NorlatorBaseActivity {

    public static void launch(Context context, String source) {
        Intent intent = new Intent(context, VideoActivity.class);
        intent.putExtra("video", source);
        AppLog.d(null, "Starting fullscreen video activity for " + " " + source);
        context.startActivity(intent);
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Has to be requested before setContentView below, or the window throws.
        requestWindowFeature(Window.FEATURE_NO_TITLE);
        getWindow().setFlags(WindowManager.LayoutParams.FLAG_FULLSCREEN, WindowManager.LayoutParams.FLAG_FULLSCREEN);
        setContentView(R.layout.activity_video);
        final String uri = getIntent().getStringExtra("video");
        VideoView videoView = findViewById(R.id.fs_video_view);
        videoView.setVideoPath(uri);
        MediaController mediaController = new MediaController(this);
        // Anchoring to the video view places the play, pause and seek controls over it.
        mediaController.setAnchorView(videoView);
        videoView.setMediaController(mediaController);
        // Playback is requested at once and starts when the video is ready.
        videoView.start();
    }
}
