/*
 * Hosts the paper-ad edit form and attaches camera, file and shared-image results through the form
 * fragment. Error results with data only copy their extras into this activity's intent, and other
 * requests go to MainActivity.
 */
package ru.melsatix.android.controller.activities.ads.create;

import android.content.Intent;
import android.os.Bundle;
import android.provider.MediaStore;
import android.widget.Toast;

import ru.melsatix.R;
import ru.melsatix.android.controller.App;
import ru.melsatix.android.controller.activities.MainActivity;
import ru.melsatix.android.controller.fragments.ads.create.BaseCreateAdFragment;
import ru.melsatix.android.controller.fragments.ads.create.EditPaperAdFormFragment;
import ru.melsatix.android.model.Report;

public class EditPaperAdFilesActivity extends MainActivity {
    @Override
    public void onCreate(final Bundle savedInstanceState) {
        onCreate(savedInstanceState, new EditPaperAdFormFragment(), false);
    }

    @Override
    protected void onActivityResult(final int requestCode, final int resultCode, final Intent data) {
        if (resultCode == RESULT_ERROR && data != null) getIntent().putExtras(data.getExtras());
        else if (requestCode == REQUEST_CODE_CAMERA_PIC || requestCode == REQUEST_CODE_SELECT_FILE || requestCode == REQUEST_CODE_SHARED_IMAGE) {
            // A cancelled result changes nothing. Any other non-OK code shows a generic error
            // toast.
            if (resultCode == RESULT_CANCELED) return;

            if (resultCode != RESULT_OK) {
                Toast.makeText(App.getContext(), R.string.other_error_msg, Toast.LENGTH_LONG).show();
                return;
            }

            try {
                final Intent intent = data == null ? new Intent() : data;
                // For camera shots the fragment's stored photo path is passed as EXTRA_OUTPUT so
                // attachFile can locate the file. No completion callback is given.
                if (requestCode == REQUEST_CODE_CAMERA_PIC) intent.putExtra(MediaStore.EXTRA_OUTPUT, ((BaseCreateAdFragment) contentFragment).getPhotoPath());
                ((BaseCreateAdFragment) contentFragment).attachFile(intent, requestCode, null);
            } catch (Throwable t) {
                // Any failure while attaching is reported and shown as a generic error rather than
                // propagating out of the result handler.
                Report.sendExceptionReport(t);
                Toast.makeText(App.getContext(), R.string.other_error_msg, Toast.LENGTH_LONG).show();
            }
        } else
            super.onActivityResult(requestCode, resultCode, data);
    }
}
