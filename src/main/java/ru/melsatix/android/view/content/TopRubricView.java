/*
 * Shows one rubric as a centered, tappable tile with its name and an icon above the name. The icon
 * comes from a bundled drawable chosen by rubric id when the rubric has no image URL. If there is
 * a URL, a bundled drawable matching the file name is used when one exists. Otherwise the image is
 * loaded by a background task, which is registered in the shared task set so the owner can track
 * it.
 */
package ru.melsatix.android.view.content;

import android.graphics.drawable.Drawable;
import android.os.AsyncTask;
import android.os.Build;
import android.util.TypedValue;
import android.view.Gravity;
import android.widget.LinearLayout;
import android.widget.TextView;

import java.lang.ref.WeakReference;
import java.util.Set;

import ru.melsatix.R;
import ru.melsatix.android.controller.App;
import ru.melsatix.android.controller.fragments.MainFragment;
import ru.melsatix.android.model.Rubric;
import ru.melsatix.android.model.utils.StringUtils;
import ru.melsatix.android.model.utils.TasksUtils;
import ru.melsatix.android.view.ViewShowHelper;

public class TopRubricView extends LinearLayoutWithTasks {
    private final Rubric rubric;
    private final WeakReference<MainFragment> weakFragment;

    public TopRubricView(MainFragment mainFragment, Rubric rubric, Set<AsyncTask> tasks) {
        super(tasks);
        this.weakFragment = new WeakReference<>(mainFragment);
        this.rubric = rubric;
        initView();
    }

    private void initView() {
        // With no rubric, the view stays empty, without background, padding or text.
        if (rubric == null)
            return;
        final TextView text = new TextView(App.getContext());
        text.setLayoutParams(new LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT, LinearLayout.LayoutParams.MATCH_PARENT));
        text.setGravity(Gravity.CENTER);
        text.setTextSize(TypedValue.COMPLEX_UNIT_SP, App.getContext().getResources().getInteger(R.integer.text_size_m));
        text.setText(rubric.name);

        setBackgroundResource(R.drawable.white_button_background);

        String imgUrl = rubric.imageURL;
        // With no image URL, the icon goes in the top compound slot, above the text.
        if (StringUtils.isEmpty(imgUrl)) {
            text.setCompoundDrawablesWithIntrinsicBounds(0, chooseImageResource(), 0, 0);
        } else {
            // use a bundled drawable with the same name as the image file, otherwise load it
            int id = chooseImageResourceIdByName(imgUrl);
            // `getIdentifier` returns 0 when no drawable has the stripped name, so a zero result
            // means the image must be loaded.
            if (id <= 0) {
                Drawable template = getResources().getDrawable(R.drawable.top_rubric_template);
                Drawable background = chooseImageResource() == 0 ? null : getResources().getDrawable(chooseImageResource());
                // The template's intrinsic width and height set the target size of the loaded
                // image, and the id-chosen drawable is passed along with them. The fragment may
                // already be null here.
                TasksUtils.LoadDrawableTask task = new TasksUtils.LoadDrawableTask(text, true, false, false, false, weakFragment.get(), template.getIntrinsicWidth(), template.getIntrinsicHeight(), background);
                // On Honeycomb and later, plain `execute` runs tasks one at a time. The
                // thread-pool executor lets several tiles load in parallel.
                if (Build.VERSION.SDK_INT < Build.VERSION_CODES.HONEYCOMB)
                    tasks.add(task.execute(imgUrl));
                else
                    tasks.add(task.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR, imgUrl));
            } else {
                text.setCompoundDrawablesWithIntrinsicBounds(0, id, 0, 0);
            }
        }


        // Side padding is `IN_PADDING`, and the bottom padding is four times that.
        setPadding(ViewShowHelper.IN_PADDING, 0, ViewShowHelper.IN_PADDING, ViewShowHelper.IN_PADDING * 4);
        addView(text);
    }

    private int chooseImageResourceIdByName(String imgUrl) {
        // Strips everything up to the last slash and then every ".png". For example,
        // "img/cars.png" becomes "cars", and that name is looked up in the app's drawables.
        imgUrl = imgUrl.replaceAll(".*/", "");
        imgUrl = imgUrl.replace(".png", "");
        return App.getContext().getResources().getIdentifier(imgUrl, "drawable", App.getContext().getPackageName());
    }

    /**
     * Each listed rubric id maps to its own bundled icon, and any other id falls back to the
     * template drawable.
     */
    private int chooseImageResource() {
        if (rubric.id == 9L) {
            return R.drawable.top_rubric_nedvizh;
        } else if (rubric.id == 7L) {
            return R.drawable.top_rubric_auto;
        } else if (rubric.id == 10L) {
            return R.drawable.top_rubric_rabota;
        } else if (rubric.id == 8L) {
            return R.drawable.top_rubric_obraz;
        } else if (rubric.id == 2493L) {
            return R.drawable.top_rubric_stroyka;
        } else if (rubric.id == 5L) {
            return R.drawable.top_rubric_kontakty;
        } else if (rubric.id == 38L) {
            return R.drawable.top_rubric_oborud_i_instrumenty;
        } else if (rubric.id == 22L) {
            return R.drawable.top_rubric_dety;
        } else if (rubric.id == 2544L) {
            return R.drawable.top_rubric_byt_tehn;
        } else if (rubric.id == 12L) {
            return R.drawable.top_rubric_zhivotn;
        } else if (rubric.id == 3L) {
            return R.drawable.top_rubric_vsye_dlya_doma_dachi;
        } else if (rubric.id == 6L) {
            return R.drawable.top_rubric_finance;
        } else if (rubric.id == 2546L) {
            return R.drawable.top_rubric_sport;
        } else if (rubric.id == 2552L) {
            return R.drawable.top_rubric_odezhd;
        }
        return R.drawable.top_rubric_template;
    }

    public Rubric getRubric() {
        return rubric;
    }
}
