/*
 * Hosts the new-ad form and routes activity results back into it. Picker results are merged into
 * this activity's own intent extras, and rubric picks may descend into subrubrics. Camera, file
 * and shared-image results are attached through the form fragment. The backPressed flag survives
 * recreation through saved state and records that back reopened the rubric chooser.
 */
package ru.melsatix.android.controller.activities.ads.create;

import android.content.Intent;
import android.os.Bundle;
import android.provider.MediaStore;
import android.widget.Toast;

import ru.melsatix.R;
import ru.melsatix.android.controller.App;
import ru.melsatix.android.controller.activities.ActivityShowHelper;
import ru.melsatix.android.controller.activities.MainActivity;
import ru.melsatix.android.controller.activities.rubricator.SubrubricsListActivity;
import ru.melsatix.android.controller.fragments.ads.create.BaseCreateAdFragment;
import ru.melsatix.android.controller.fragments.ads.create.CreateAdFormFragment;
import ru.melsatix.android.controller.fragments.error.BaseErrorPage;
import ru.melsatix.android.model.Report;
import ru.melsatix.android.model.Rubric;
import ru.melsatix.android.model.utils.StringUtils;

public class CreateNewAdActivity extends MainActivity {
    /**
     * True after back reopened the rubric chooser. It is cleared once a rubric without children is
     * picked.
     */
    private boolean backPressed;

    @Override
    public void onCreate(final Bundle savedInstanceState) {
        onCreate(savedInstanceState, new CreateAdFormFragment(), false);

        // Restores the flag after recreation. onRestoreInstanceState below repeats the same read
        // under the same key.
        if (savedInstanceState != null)
            backPressed = savedInstanceState.getBoolean("backPressed");
    }

    @Override
    protected void onRestoreInstanceState(Bundle savedInstanceState) {
        super.onRestoreInstanceState(savedInstanceState);
        if (savedInstanceState != null)
            backPressed = savedInstanceState.getBoolean("backPressed");
    }

    @Override
    protected void onActivityResult(final int requestCode, final int resultCode, final Intent data) {
        // RESULT_ERROR is tested before the request code, so any request that ends with an error
        // and data only copies its extras into this activity's intent.
        if (resultCode == RESULT_ERROR && data != null) getIntent().putExtras(data.getExtras());
        else if (requestCode == REQUEST_CODE_SELECT_RUBRIC)
            if (resultCode == RESULT_OK && data != null) {
                // On a successful pick the returned extras, including the chosen rubric, are
                // merged into this intent. On a cancelled pick the screen finishes if back started
                // it; otherwise it only marks a cancelled selection.
                getIntent().putExtras(data.getExtras());

                // A rubric with children reuses the returned intent, extras and all, to open
                // SubrubricsListActivity for result with request code 2.
                if (((Rubric) data.getParcelableExtra(App.getContext().getString(R.string.rubric_extra_name))).hasChildren)
                    startActivityForResult(data.setClass(this, SubrubricsListActivity.class)
                            .putExtra(App.getContext().getString(R.string.extra_name_for_result), true)
                            .putExtra(App.getContext().getString(R.string.extra_name_can_select_all), false)
                        , 2);
                else
                    backPressed = false;
            } else if (backPressed)
                finish();
            else
                getIntent().putExtra(App.getContext().getString(R.string.extra_name_cancel_select), true);
        else if (requestCode == REQUEST_CODE_CAMERA_PIC || requestCode == REQUEST_CODE_SELECT_FILE || requestCode == REQUEST_CODE_SHARED_IMAGE) {
            // A cancelled camera or picker leaves the form unchanged. Any other non-OK code shows
            // a generic error.
            if (resultCode == RESULT_CANCELED) return;

            if (resultCode != RESULT_OK) {
                Toast.makeText(App.getContext(), R.string.other_error_msg, Toast.LENGTH_LONG).show();
                return;
            }

            // A result may arrive without an intent, so an empty one carries the extras instead.
            final Intent intent = data == null ? new Intent() : data;
            // The callback given to attachFile clears the fragment's stored photo path.
            try {
                if (requestCode == REQUEST_CODE_CAMERA_PIC) {
                    final String filePath = ((BaseCreateAdFragment) contentFragment).getPhotoPath();
                    // Without a stored path the captured file cannot be located. The throw lands
                    // in the catch below, which reports it and shows the error toast.
                    if (filePath == null) throw new NullPointerException("filePath == null");
                    intent.putExtra(MediaStore.EXTRA_OUTPUT, filePath);
                }

                ((BaseCreateAdFragment) contentFragment).attachFile(intent, requestCode, () -> ((BaseCreateAdFragment) contentFragment).setPhotoPath(null));
            } catch (Throwable t) {
                Report.sendExceptionReport(t);
                Toast.makeText(App.getContext(), R.string.other_error_msg, Toast.LENGTH_LONG).show();
            }
        } else
            super.onActivityResult(requestCode, resultCode, data);
    }

    @Override
    protected void onSaveInstanceState(final Bundle outState) {
        super.onSaveInstanceState(outState);
        outState.putBoolean("backPressed", backPressed);
    }

    @Override
    public void onBackPressed() {
        // An error page, editing an existing ad, or a form with no rubric yet uses MainActivity's
        // back. Otherwise back, unless it only closes the menu, sets backPressed and reopens the
        // rubric chooser.
        if (contentFragment instanceof BaseErrorPage || (contentFragment instanceof CreateAdFormFragment && (!StringUtils.isEmpty(((CreateAdFormFragment) contentFragment).editAdId) || ((CreateAdFormFragment) contentFragment).rubric == null)))
            super.onBackPressed();
        else if (!menuOpen || ActivityShowHelper.isXlargeOrLargeLandscape()) {
            if (contentFragment instanceof CreateAdFormFragment) {
                backPressed = true;
                ((CreateAdFormFragment) contentFragment).chooseRubricButtonClick();
            }
        } else
            toggleMenu(true);
    }
}
