/*
 * Shows a full-screen video, kept out of screenshots, from the path passed under extra key "url";
 * preparation and completion are handled by separate listener objects. Without any extras it
 * finishes at once with RESULT_CANCELED. Once the activity has been stopped, coming back to it
 * closes it with RESULT_CANCELED instead of continuing.
 */
package ru.obbeto.chat;

import android.app.Activity;
import android.os.Bundle;
import android.view.Window;
import android.view.WindowManager;
import android.widget.VideoView;

public class iloePlay extends Activity {

    private boolean stopped;
    VideoView videoView;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        stopped = false;
        videoView = null;
        // УБИРАЕМ ШАПКУ
        requestWindowFeature(Window.FEATURE_NO_TITLE);
        getWindow().addFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);
        // СКРЫВАЕМ КЛАВИАТУРУ
        getWindow().setSoftInputMode(WindowManager.LayoutParams.SOFT_INPUT_STATE_HIDDEN);
        // ЗАПУСКАЕМ ПРИЛОЖЕНИЕ В ПОЛНЫЙ ЭКРАН
        getWindow().setFlags(WindowManager.LayoutParams.FLAG_FULLSCREEN, WindowManager.LayoutParams.FLAG_FULLSCREEN);
        getWindow().setFlags(WindowManager.LayoutParams.FLAG_SECURE, WindowManager.LayoutParams.FLAG_SECURE);
        // ЕСЛИ ЕСТЬ АРГУМЕНТЫ (АДРЕС ВИДЕО ПЕРЕДАЕТСЯ ПО КЛЮЧУ url)
        Bundle extras = getIntent().getExtras();
        if (extras != null) {
            String src = extras.getString("url");
            // НАСТРАИВАЕМ ИНТЕРФЕЙС
            setContentView(R.layout.iloeplay);
            // ИЩЕМ КОМПОНЕНТ ПРОСМОТРЩИКА ВИДЕОФАЙЛОВ
            videoView = findViewById(R.id.iloePlayVi);
            // УСТАНАВЛИВАЕМ ПУТЬ
            videoView.setVideoPath(src);
            // НАЗНАЧАЕМ СЛУШАТЕЛЬ ПРОСМОТРЩИКУ
            videoView.setOnPreparedListener(new PlaybackPreparedListener(iloePlay.this));
            videoView.setOnCompletionListener(new PlaybackCompletionListener(iloePlay.this));
        } else {
            setResult(RESULT_CANCELED);
            finish();
        }
    }

    @Override
    protected void onResume() {
        super.onResume();
        // stopped is set only in onStop, so a pause without a stop passes through here, while a
        // screen that was fully left closes on return.
        if (stopped) {
            setResult(RESULT_CANCELED);
            finish();
        }
    }

    @Override
    protected void onStop() {
        super.onStop();
        // The flag is read by onResume, which then ends the activity cancelled.
        stopped = true;
    }
}
