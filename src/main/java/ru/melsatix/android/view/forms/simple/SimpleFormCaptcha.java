/*
 * Builds a captcha form row: a tappable image on the left showing the captcha loaded from the
 * field's url, and a single-line text input on the right for the answer. The constructor starts
 * the first image load, and each tap on the image starts another. Each load runs as an AsyncTask
 * that is added to the tasks set passed in by the caller, which that set shares with the caller.
 */
package ru.melsatix.android.view.forms.simple;

import android.os.AsyncTask;
import android.os.Build;
import android.view.Gravity;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.LinearLayout;

import java.lang.ref.WeakReference;
import java.util.Set;

import ru.melsatix.R;
import ru.melsatix.android.controller.App;
import ru.melsatix.android.controller.fragments.MainFragment;
import ru.melsatix.android.model.SimpleFormField;
import ru.melsatix.android.model.utils.BaseListener;
import ru.melsatix.android.model.utils.TasksUtils;
import ru.melsatix.android.view.ViewShowHelper;

/**
 * Элемент формы, который представляет собой поле Captcha.
 * Класс состоит из двух основных полей:
 * - {@link SimpleFormInput} для ввода текста с капчи
 * - {@link ImageView} для отображения самой капчи
 */
public class SimpleFormCaptcha extends LinearLayout {

    /**
     * Passed to each image task, and may yield null if the fragment is gone.
     */
    private final WeakReference<MainFragment> weakFragment;
    private final ImageView image;
    private final String url;
    /**
     * Set owned by the caller. Each started load task is added to it.
     */
    private final Set<AsyncTask> tasks;

    public SimpleFormCaptcha(final SimpleFormField field, Set<AsyncTask> tasks, WeakReference<MainFragment> weakFragment,
                             BaseListener doneClickListener) {
        super(App.getContext());
        this.url = field.url;
        this.tasks = tasks;
        this.weakFragment = weakFragment;
        //image показывает Captcha
        image = new ImageView(App.getContext());
        image.setTag(App.getContext().getString(R.string.captcha_image_tag));
        image.setLayoutParams(new LayoutParams(LayoutParams.WRAP_CONTENT, LayoutParams.MATCH_PARENT));
        image.setMinimumHeight(App.getContext().getResources().getDimensionPixelSize(R.dimen.min_height) * 2);
        image.setMinimumWidth(App.getContext().getResources().getDimensionPixelSize(R.dimen.min_height) * 2);
        image.setBackgroundResource(R.drawable.image_button_background);
        image.setOnClickListener(new OnClickListener() {
            @Override
            public void onClick(View v) {
                refreshCaptcha();
            }
        });
        // Called after image is assigned, since the load task writes into that view.
        refreshCaptcha();
        //Captcha
        setTag(field.property);
        setGravity(Gravity.CENTER_VERTICAL);
        setOrientation(HORIZONTAL);
        ViewGroup.MarginLayoutParams lp = new ViewGroup.MarginLayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT);
        lp.setMargins(0, 0, 0, ViewShowHelper.IN_PADDING);
        setLayoutParams(lp);
        addView(image);
        // Overwrites the field's content types, so the input below is always a plain single-line
        // field whatever types the field carried.
        field.contentTypes = new String[]{"singleLine"};
        addView(new SimpleFormInput(field, doneClickListener));
    }

    /**
     * Метод, обновляющий картинку на капче, вызывается при создании капчи и по тыку пользователя
     */
    public void refreshCaptcha() {
        // From Honeycomb on, plain execute runs tasks one at a time on a serial executor, so the
        // thread pool lets a captcha load run alongside other tasks.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.HONEYCOMB) {
            tasks.add(new TasksUtils.LoadImageByIdTask(image, null, weakFragment.get())
                    .executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR, url));
        } else {
            tasks.add(new TasksUtils.LoadImageByIdTask(image, null, weakFragment.get()).execute(url));
        }
    }

}
