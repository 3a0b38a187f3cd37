/*
 * Shared base for screens that create or edit an ad: it keeps the form's field list, the attached
 * files and the upload client id, saves and restores them across instance state, and leaves
 * loading and sending the form to subclasses through initPage and sendForm. Subclasses run an
 * InitPageTask that adds field views to fieldsLayout and wires show conditions, the attachment
 * grid and the submit button. Files arrive through attachFile or a shared intent: AttachFileTask
 * reads a stream or video code in the background, uploads it with clientId, appends the returned
 * AttachedFile to attachedFileList and has AttachFileView rebuild its grid on the UI thread.
 * AttachFileView draws a fixed number of slots, opening a source chooser from the first empty slot
 * and a signature, reorder and delete dialog from filled ones. Receivers registered for the submit
 * button are unregistered in onDestroy.
 */
package ru.melsatix.android.controller.fragments.ads.create;

import android.app.AlertDialog;
import android.app.Dialog;
import android.content.BroadcastReceiver;
import android.content.ClipData;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.SharedPreferences;
import android.graphics.Bitmap;
import android.graphics.Color;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Build.VERSION;
import android.os.Build.VERSION_CODES;
import android.os.Bundle;
import android.provider.MediaStore;
import android.text.InputFilter;
import android.util.Log;
import android.util.TypedValue;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.widget.AbsListView;
import android.widget.BaseAdapter;
import android.widget.EditText;
import android.widget.FrameLayout;
import android.widget.GridView;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ProgressBar;
import android.widget.TextView;
import android.widget.Toast;

import androidx.core.content.FileProvider;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.IOException;
import java.io.InputStream;
import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.Iterator;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.atomic.AtomicReference;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import ru.melsatix.R;
import ru.melsatix.android.controller.App;
import ru.melsatix.android.controller.activities.ActivityShowHelper;
import ru.melsatix.android.controller.activities.MainActivity;
import ru.melsatix.android.controller.fragments.MainFragment;
import ru.melsatix.android.controller.fragments.error.ConnectionErrorFragment;
import ru.melsatix.android.controller.fragments.error.ServerNotFoundFragment;
import ru.melsatix.android.model.AttachedFile;
import ru.melsatix.android.model.CreateAdFormField;
import ru.melsatix.android.model.Report;
import ru.melsatix.android.model.Settings;
import ru.melsatix.android.model.utils.BaseListener;
import ru.melsatix.android.model.utils.DialogUtils;
import ru.melsatix.android.model.utils.ImageUtils;
import ru.melsatix.android.model.utils.StringUtils;
import ru.melsatix.android.model.utils.TasksUtils;
import ru.melsatix.android.model.utils.ViewUtils;
import ru.melsatix.android.model.utils.server.RequestsToServer;
import ru.melsatix.android.model.utils.server.ServerResponse;
import ru.melsatix.android.view.ViewShowHelper;
import ru.melsatix.android.view.forms.BaseFormFieldView;
import ru.melsatix.android.view.forms.FormLayout;
import ru.melsatix.android.view.forms.ads.create.CheckBoxView;
import ru.melsatix.android.view.forms.ads.create.MainCreateAdView;
import ru.melsatix.android.view.forms.ads.create.ViewField;

/**
 * Базовый абстрактный класс для разных страниц с созданием объявления
 */
public abstract class BaseCreateAdFragment extends MainFragment {
    /**
     * Id of the ad being edited, read from the activity intent in initFragment; null or empty
     * means a new ad is being created, which both isEditing and the submit button label check.
     */
    public String editAdId;
    /**
     * Строка для идентификации на сервере пользователя, загружающего файлы<br>
     * для дальнейшего добавления с этими файлами объявления<br>
     */
    private String clientId;
    /**
     * Представление прикрепляемых файлов
     */
    AttachFileView attachFileView;
    /**
     * Список всех свойств полей, которые надо отобразить<br>
     * после их инициализации<br>
     */
    ArrayList<CreateAdFormField> fields;
    /**
     * Список всех прикрепляемых к объявлению файлов
     */
    List<AttachedFile> attachedFileList;
    /**
     * основной лэйаут для содержимого страницы
     */
    FormLayout fieldsLayout;

    /**
     * True at start, cleared in InitPageTask.onPreExecute and set back to true by AttachFileTask
     * after each successful upload.
     */
    boolean initMayRun = true;
    /**
     * Показывает, загружалась ли страница из ранее сохраненного состояния
     */
    boolean loadingFromSavedInstanceState;
    /**
     * Показывает, прикреплен ли уже фал из интента<br>
     * чтобы он не прикреплялся 2 раза<br>
     */
    private boolean sendImageIsAlreadyAttached;
    /**
     * Путь нового изображения при съемке
     */
    private AtomicReference<String> photoPath = new AtomicReference<>(null);
    /**
     * Выставляется после загрузки файла
     */
    boolean afterFileLoad = false;

    /**
     * Path of the file created for the last camera capture, or null if none was created; the
     * AtomicReference makes a value set on the UI thread visible to any thread that reads it.
     */
    public String getPhotoPath() {
        return photoPath.get();
    }

    public void setPhotoPath(String path) {
        this.photoPath.set(path);
    }

    /**
     * Показывает, редактируется ли существующее объявление
     *
     * @return флаг режима - "редактирование?"
     */
    protected boolean isEditing() {
        // Editing mode depends only on editAdId, so it reports false until initFragment has read
        // the intent extra, unless the public field was set directly.
        return StringUtils.isNotEmpty(editAdId);
    }


    @Override
    protected void initFragment(LayoutInflater inflater, Bundle savedInstanceState) {
        // Returns before any setup when the activity reference is gone, which leaves
        // attachedFileList and fieldsLayout null for later calls.
        if (weakMainActivity.get() == null) return;
        setHasOptionsMenu(true);

        loadingFromSavedInstanceState = false;
        // The list is synchronized because AttachFileTask appends to it on a background thread
        // while the grid adapter reads it on the UI thread; 8 is only the initial capacity.
        attachedFileList = Collections.synchronizedList(new ArrayList<AttachedFile>(8));
        fieldsLayout = mainView.findViewById(R.id.fields_layout);
        // The ad id comes from the hosting activity's intent under the key held in the
        // id_extra_name string resource; a missing extra leaves editAdId null and the page in
        // create mode.
        editAdId = weakMainActivity.get().getIntent().getStringExtra(App.getContext().getString(R.string.id_extra_name));
        ViewUtils.fixBackgroundRepeat(mainView.findViewById(R.id.create_ad_scroll));
        // Restoring runs last so that saved fields, clientId and files replace the empty list
        // created above.
        if (savedInstanceState != null) {
            onRestoreInstanceState(savedInstanceState);
        }
    }

    @Override
    public View getMainView(LayoutInflater inflater, ViewGroup container) {
        return inflater.inflate(R.layout.page_create_new_ad, container, false);
    }

    /**
     * Reads back what onSaveInstanceState stored under the same keys; fields may come back null,
     * and a missing file list keeps the current one.
     */
    void onRestoreInstanceState(Bundle savedInstanceState) {
        fields = savedInstanceState.getParcelableArrayList("fields");
        clientId = savedInstanceState.getString("clientId");
        ArrayList<AttachedFile> attachedFileArrayList = savedInstanceState.getParcelableArrayList("attachedFileList");
        if (attachedFileArrayList != null) {
            // The restored list is a plain ArrayList, so it is wrapped again to keep cross-thread
            // access synchronized.
            attachedFileList = Collections.synchronizedList(attachedFileArrayList);
        }
        loadingFromSavedInstanceState = true;

    }


    @Override
    public void onCreateOptionsMenu(Menu menu, MenuInflater inflater) {
        super.onCreateOptionsMenu(menu, inflater);
        inflater.inflate(R.menu.base, menu);
    }

    /**
     * Метод загрузки формы с сервера
     */
    protected abstract void initPage();

    /**
     * Отправляет форму на сервер<br>
     *
     * @param sendButton кнопка отправки для блокировки от повторной отправки
     */
    protected abstract void sendForm(TextView sendButton);


    @Override
    public void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);
        outState.putParcelableArrayList("fields", fields);
        // A fresh ArrayList copy is needed because putParcelableArrayList accepts only an
        // ArrayList, and the synchronized wrapper is not one.
        outState.putParcelableArrayList("attachedFileList", new ArrayList<>(attachedFileList));
        outState.putString("clientId", clientId);
    }


    @Override
    public void onDestroy() {
        super.onDestroy();
        // Unregisters each receiver that addSendButton registered on the application context,
        // which outlives the fragment; failures such as a receiver already unregistered are
        // swallowed so one entry cannot stop the rest.
        if (receivers != null && !receivers.isEmpty())
            for (BroadcastReceiver receiver : receivers)
                try {
                    App.getContext().unregisterReceiver(receiver);
                } catch (Exception e) {
                }
    }

    /**
     * Вызывает прикрепление файла, полученного из Intent
     */
    public void attachFile(Intent dataToAttach, int requestCode, Runnable afterAttachDo) {
        // On Honeycomb and later the task runs on the thread pool executor, because the default
        // executor there runs tasks one at a time; several uploads can then proceed together. The
        // task handle is kept in tasks with other running work.
        if (VERSION.SDK_INT >= VERSION_CODES.HONEYCOMB)
            tasks.add(new AttachFileTask(dataToAttach, requestCode, afterAttachDo).executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR));
        else tasks.add(new AttachFileTask(dataToAttach, requestCode, afterAttachDo).execute());
    }

    public AttachFileView getAttachFileView() {
        return attachFileView;
    }

    /**
     * Проверяет, указывает ли file:// URI на файл внутри каталога данных приложения
     */
    private static boolean isAppPrivateFile(Uri uri) {
        // Only file URIs can point into the app's private storage here; content and other schemes
        // return false and are opened normally.
        if (!"file".equalsIgnoreCase(uri.getScheme())) return false;
        // A file URI without a path counts as private, as does one that cannot be resolved below,
        // so the caller does not open it.
        if (uri.getPath() == null) return true;
        try {
            // Both paths are made canonical so that dot segments or symbolic links cannot make a
            // path inside the data directory look as if it were outside.
            String dataDir = new File(App.getContext().getApplicationInfo().dataDir).getCanonicalPath();
            String path = new File(uri.getPath()).getCanonicalPath();
            // The separator is appended before the prefix test: with a data directory of
            // /data/app, /data/app/files/x matches but /data/app2/x does not.
            return path.equals(dataDir) || path.startsWith(dataDir + File.separator);
        } catch (IOException e) {
            return true;
        }
    }

    /**
     * Читает поток целиком, если его длина не превышает limit, иначе возвращает null
     */
    private static byte[] readLimited(InputStream is, long limit) throws IOException {
        // Copies in 8192-byte chunks and checks the running total after each one, so at most one
        // chunk past the limit is buffered before giving up. With a limit of 10000, reads of 8192
        // and 1808 bytes total exactly 10000 and the data is returned; one more byte gives null.
        // The stream is left open for the caller to close.
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        byte[] buffer = new byte[8192];
        int read;
        while ((read = is.read(buffer)) != -1) {
            out.write(buffer, 0, read);
            if (out.size() > limit) return null;
        }
        return out.toByteArray();
    }

    public @Override
    String toString() {
        return "BaseCreateAdFragment{" +
                "editAdId='" + editAdId + '\'' +
                ", clientId='" + clientId + '\'' +
                ", attachedFileList=" + attachedFileList +
                '}';
    }

    /**
     * Задача прикрепления файла<br>
     * различные случаи происходят из-за того, что системный диалог или диалог камеры<br>
     * возвращают разные данные<br>
     */
    private class AttachFileTask extends AsyncTask<Void, Void, String> {
        private final Intent intent;
        private final int requestCode;
        private final Runnable afterAttachDo;
        /**
         * Created fresh at the start of doInBackground and replaced by the upload or video
         * response; onPostExecute reads its code, so it is non-null there whenever doInBackground
         * got past the activity check.
         */
        private ServerResponse response;

        private AttachFileTask(Intent dataToAttach, int requestCode, Runnable afterAttachDo) {
            this.intent = dataToAttach;
            this.requestCode = requestCode;
            this.afterAttachDo = afterAttachDo;
        }

        @Override
        protected void onPreExecute() {
            // Runs the fragment state check before starting; its result is ignored here, unlike in
            // onPostExecute.
            TasksUtils.testPreAndPostCantRun(BaseCreateAdFragment.this);
        }

        protected String doInBackground(Void... voids) {
            // A null return means there is no message to show; every path returns null except a
            // size overflow.
            if (weakMainActivity.get() == null) return null;

            InputStream is = null;
            Uri uriFile = null;
            File file = null;
            String ytCode = null;
            try {
                response = new ServerResponse();
                // Each request code reads a different source: the picker's data URI, the camera's
                // output path extra, a shared stream or video code, or a plain video code. Any
                // other code leaves both is and ytCode null, so nothing is uploaded.
                switch (requestCode) {
                    case MainActivity.REQUEST_CODE_SELECT_FILE:
                        uriFile = intent.getData();
                        try {
                            if (uriFile != null)
                                is = App.getContext().getContentResolver().openInputStream(uriFile);
                        } catch (FileNotFoundException e) {
                            // A URI that cannot be opened is reported and leaves is null, so
                            // nothing is uploaded, though afterAttachDo still runs.
                            Report.sendExceptionReport(e);
                        }
                        break;
                    case MainActivity.REQUEST_CODE_CAMERA_PIC:
                        // The camera branch expects the result intent to carry the output path as
                        // a string extra; a missing extra or a file that no longer exists leaves
                        // is null.
                        String output = intent.getStringExtra(MediaStore.EXTRA_OUTPUT);
                        if (output != null)
                            file = new File(output);
                        if (file != null && file.exists())
                            is = new FileInputStream(file);
                        break;
                    case MainActivity.REQUEST_CODE_SHARED_IMAGE:
                        String type = intent.getType();
                        // Only image MIME types take the stream path; a missing EXTRA_STREAM makes
                        // the toString call throw, which the outer catch reports.
                        if (type != null && type.contains("image/")) {
                            uriFile = Uri.parse((intent.getExtras()).get(Intent.EXTRA_STREAM).toString());
                            // Shared file URIs that point into the app's own data directory are
                            // never opened.
                            if (uriFile != null && !isAppPrivateFile(uriFile)) {
                                is = App.getContext().getContentResolver().openInputStream(uriFile);
                                // The flag stops getAttachFileField from starting a second task
                                // for the same activity intent when the form is rebuilt.
                                sendImageIsAlreadyAttached = true;
                            }
                        }
                        // When no image stream was opened, the same shared intent may carry a
                        // video code instead; that also marks the intent as attached.
                        if (is == null) {
                            ytCode = intent.getStringExtra("youtubeCode");
                            if (ytCode != null) sendImageIsAlreadyAttached = true;
                        }
                        break;
                    case MainActivity.REQUEST_CODE_ONLINEVIDEO:
                        ytCode = intent.getStringExtra("youtubeCode");
                        break;
                }
                // One source is used per run: a video code wins, otherwise the opened stream is
                // read and uploaded.
                if (is != null || ytCode != null) {
                    if (ytCode == null) {
                        try {
                            // не более 20 МБ
                            byte[] data = readLimited(is, Settings.MAX_FILE_SIZE);
                            // A null array means the stream exceeded MAX_FILE_SIZE; the message,
                            // formatted with that limit, is shown as a toast by onPostExecute and
                            // nothing is added.
                            if (data == null) {
                                return App.getContext().getString(R.string.max_file_size_overflow_msg, Settings.MAX_FILE_SIZE);
                            }
                            // The file name is the current attachment count plus .png, so the
                            // third upload is sent as 2.png whatever its real format.
                            response = RequestsToServer.uploadFile(new ByteArrayInputStream(data),
                                    attachedFileList.size() + ".png", clientId);
                        } finally {
                            try {
                                // The stream and any camera temp file are released here even when
                                // the upload throws; errors from either step are ignored, so
                                // branches with no camera file are unaffected.
                                is.close();
                            } catch (Exception e) {
                            }
                            try {
                                file.delete();
                            } catch (Exception e) {
                            }
                        }

                    } else {
                        // A video is registered on the server by its code instead of uploading
                        // bytes.
                        response = RequestsToServer.addVideo(ytCode, clientId);
                    }
                    // A false result from the check is treated as success; the new AttachedFile is
                    // built from the server's data object with an empty signature and the source
                    // URI, so the grid can show a local preview, and is appended after existing
                    // files.
                    if (!response.checkServerResponseWithShowToast(weakMainActivity.get())) {
                        attachedFileList.add(new AttachedFile(
                                response.data.optString("codedFile"),
                                response.data.optInt("file"),
                                null, "", response.data.optInt("middleFile"),
                                uriFile, response.data.optString("onlineVideoCode")
                        ));
                        // The grid must be rebuilt on the UI thread, so initView is posted there;
                        // it is skipped if no AttachFileView exists yet.
                        if (attachFileView != null && weakMainActivity.get() != null)
                            weakMainActivity.get().runOnUiThread(new Runnable() {
                                @Override
                                public void run() {
                                    attachFileView.initView();
                                }
                            });
                        loadingFromSavedInstanceState = true;
                        initMayRun = true;
                    }
                }
            } catch (Throwable e) {
                // Any failure, including runtime errors, is reported rather than thrown, so
                // onPostExecute still runs with whatever response was set.
                Report.sendExceptionReport(e);
            } finally {
                // Closes the stream once more in every case; closing a stream that was already
                // closed is ignored.
                if (is != null)
                    try {
                        is.close();
                    } catch (Throwable ignored) {
                    }
                try {
                    if (afterAttachDo != null) {
                        // afterAttachDo runs on this background thread whether or not anything was
                        // attached, and its exceptions are swallowed; code there that touches
                        // views must post to the UI thread itself.
                        afterAttachDo.run();
                    }
                } catch (Throwable ignored) {
                }
            }
            return null;
        }

        @Override
        protected void onPostExecute(String s) {
            // Nothing is shown when the fragment can no longer update its UI or the activity is
            // gone.
            if (TasksUtils.testPreAndPostCantRun(BaseCreateAdFragment.this) ||
                    weakMainActivity.get() == null) return;
            // A non-empty string can only be the size overflow message from doInBackground.
            if (!StringUtils.isEmpty(s))
                Toast.makeText(App.getContext(), s, Toast.LENGTH_LONG).show();
            else {
                // Connection refused and unavailable server codes replace the page with the
                // matching error screen; any other response is checked again to show its toast and
                // sets afterFileLoad.
                if (ServerResponse.CODE_CONNECTION_REFUSED == response.code) {
                    weakMainActivity.get().showErrorPage(new ConnectionErrorFragment());
                } else if (ServerResponse.CODE_API_SERVER_UNAVAILABLE == response.code) {
                    weakMainActivity.get().showErrorPage(new ServerNotFoundFragment());
                } else {
                    response.checkServerResponseWithShowToast(weakMainActivity.get());
                    afterFileLoad = true;
                }
            }
        }

        @Override
        public String toString() {
            return "AttachFileTask{" +
                    "requestCode=" + requestCode +
                    ", response=" + response +
                    '}';
        }
    }

    /**
     * Такси класс заполняет поле прикрепляемыми изображениями по строке<br>
     * со всей информацией об этих файлах<br>
     */
    public class AttachFileView extends LinearLayout {
        /**
         * Form field behind this block: value holds JSON with clientId, maxSignatureLength and
         * already attached files, maxCount sets the slot count, and hints supplies the text above
         * the grid.
         */
        private final CreateAdFormField properties;
        private final int columnsNum;
        private final int itemSideSize;
        public GridView gridView;
        /**
         * Диалог для выбора источника прикрепления
         */
        private AlertDialog sourceChooserDialog;
        /**
         * Длина подписи к фото (будет задано через информацию с сервера)
         */
        private int maxSignatureLength;

        public AttachFileView(CreateAdFormField properties) {
            super(App.getContext());
            this.properties = properties;
            columnsNum = 4;
            // Cell side is a quarter of the content width minus four paddings; with a 720 px width
            // and a padding of 8 that gives 180 - 32 = 148 px.
            itemSideSize = ActivityShowHelper.getContentWidth() / columnsNum - ViewShowHelper.IN_PADDING * 4;
            // The view is built at once only when there are field properties and a file list;
            // otherwise initView must be called later, as AttachFileTask does after an upload.
            if (properties != null && attachedFileList != null)
                initView();
        }

        /**
         * Выставляет вью для прикрепления файлов
         */
        public void initView() {
            // Rebuilds the whole block from scratch on each call, so it can be called again after
            // any change to attachedFileList.
            if (attachedFileList == null || weakMainActivity.get() == null) return;
            removeAllViews();
            this.setPadding(0, ViewShowHelper.IN_PADDING, 0, ViewShowHelper.IN_PADDING);
            this.setOrientation(VERTICAL);
            setBackgroundColor(Color.WHITE);

            //Разбираем JSON со значением поля для получения списка изображений (если они уже прикреплены) и
            //параметров
            if (!StringUtils.isEmpty(properties.value))
                try {
                    // Settings come from the field's JSON value; the clientId read here replaces
                    // the fragment's clientId used for every later upload.
                    JSONObject json = new JSONObject(properties.value);
                    maxSignatureLength = json.optInt("maxSignatureLength");
                    clientId = json.optString("clientId");
                    JSONArray files = json.optJSONArray("files");
                    // Server files seed the list only while it is empty, so restored state, local
                    // edits and new uploads are not overwritten by later rebuilds. Entries that
                    // are not JSON objects are skipped.
                    if ((attachedFileList == null || attachedFileList.isEmpty()) &&
                            files != null && files.length() > 0) {
                        for (int i = 0, c3 = files.length(); i < c3; i++) {
                            JSONObject file = files.optJSONObject(i);
                            if (file == null) continue;

                            String code = file.optString("codedFile");
                            int previewFileIdInt = file.optInt("file");
                            String signature = file.optString("signature");
                            int mainFileIdInt = file.optInt("middleFile");
                            String onlineVideoCode = file.optString("onlineVideoCode");
                            // Files from the server have no local URI or bitmap, so
                            // setImageViewImage loads their previews by id.
                            AttachedFile attachedFile = new AttachedFile(code, previewFileIdInt, null, signature,
                                    mainFileIdInt, null, onlineVideoCode);
                            if (attachedFileList == null) {
                                attachedFileList = new ArrayList<>(8);
                            }
                            attachedFileList.add(attachedFile);

                        }

                    }
                } catch (JSONException e) {
                    // A parse failure is reported and the grid is still built with whatever values
                    // were read before it.
                    Report.sendExceptionReport(e);
                }

            //создаем разметку из файла layout_attached_files.xml
            View inflate = inflate(App.getContext(), R.layout.layout_attached_files, null);
            //поле подсказки к загрузке фото
            addView(inflate);
            // The hint text is shown only when the field has hints.
            if (properties.hints != null && properties.hints.length > 0) {
                TextView hint = findViewById(R.id.attached_files_comment);
                hint.setText(properties.getHintsString());
                hint.setVisibility(View.VISIBLE);
            }

            gridView = findViewById(R.id.attached_files_grid);
            // Height fits every slot: rows are maxCount divided by the column count, rounded up.
            // With maxCount 10, a 148 px cell and a padding of 8, that is 3 rows of 164 px plus 8,
            // or 500 px.
            int gridHeight = (itemSideSize + ViewShowHelper.IN_PADDING * 2) *
                    (int) Math.ceil((double) properties.maxCount / (double) columnsNum)
                    + ViewShowHelper.IN_PADDING;
            gridView.setLayoutParams(new LayoutParams(LayoutParams.MATCH_PARENT, gridHeight));
            gridView.setNumColumns(columnsNum);
            gridView.setVerticalSpacing(ViewShowHelper.IN_PADDING * 2);
            gridView.setColumnWidth(itemSideSize);
            // A new adapter on each rebuild picks up the current list.
            AttachedFilesPreviewAdapter adapter = new AttachedFilesPreviewAdapter();
            gridView.setAdapter(adapter);
        }

        /**
         * Opens the chooser only while a slot is free; with maxCount 5 and five files it shows the
         * limit toast instead. The dialog is built once, kept for reuse and not shown twice at the
         * same time; a failure while building it is reported and nothing is shown.
         */
        private void showImageSourceChooserDialog() {
            if (weakMainActivity.get() == null) return;
            if (attachedFileList == null) attachedFileList = new ArrayList<>(properties.maxCount);
            else if (attachedFileList.size() >= properties.maxCount) {
                Toast.makeText(App.getContext(), App.getContext().getString(R.string.max_files_count_overflow_msg, properties.maxCount), Toast.LENGTH_SHORT).show();
                return;
            }
            if (sourceChooserDialog == null) {
                try {
                    sourceChooserDialog = attachFileDialog();
                } catch (Throwable e) {
                    Report.sendExceptionReport(e);
                }
            }
            if (sourceChooserDialog != null && !sourceChooserDialog.isShowing()) {
                sourceChooserDialog.show();
            }
        }

        /**
         * @param files список аттачей, для которых строим параметры
         * @return построить строку вида &files[]=&signatures[]=signature с url-encoding
         */
        public String toUrlParameterForCreate(List<AttachedFile> files) {
            // Builds, in list order, one files[] pair followed by one signatures[] pair per file,
            // so signatures line up with files by position; an empty signature is sent as a single
            // space. A null or empty list gives an empty string.
            if (files == null || files.isEmpty()) return "";
            StringBuilder result = new StringBuilder("");
            for (AttachedFile file : files) {
                result.append(RequestsToServer.encodeParameter("files[]", file.code))
                        .append(RequestsToServer.encodeParameter("signatures[]", StringUtils.isEmpty(file.signature) ? " " : file.signature));
            }
            return result.toString();
        }

        /**
         * @param files список аттачей, для которых строим параметры
         * @return построить строку вида &files&signatures(file) с url-encoding
         */
        public String toUrlParameterForEdit(List<AttachedFile> files) {
            // Signatures are keyed by the file code inside the parameter name, for example
            // signatures(abc) for a file coded abc, so their order does not matter; the signature
            // is passed as it is, even when empty.
            if (files == null || files.isEmpty()) return "";
            StringBuilder result = new StringBuilder("");
            for (AttachedFile file : files) {
                result.append(RequestsToServer.encodeParameter("files", file.code))
                        .append(RequestsToServer.encodeParameter("signatures(" + file.code + ")", file.signature));
            }
            return result.toString();
        }

        /**
         * Диалог просмотра и редактирования аттачмента<br>
         * можно сохранить подпись, убрать приаттаченную картинку<br>
         * или сделать ее главной<br>
         *
         * @param attachedFile файл к которому относится диалог
         */
        void showAttachFileDialog(final AttachedFile attachedFile) {
            // Called only from filled grid cells, so attachedFileList holds at least one entry
            // when get(0) is read below.
            if (weakMainActivity.get() == null) return;
            final Dialog dialog = new Dialog(weakMainActivity.get());
            dialog.requestWindowFeature(Window.FEATURE_CONTEXT_MENU);
            dialog.setContentView(R.layout.dialog_attach_file);
            dialog.setTitle(App.getContext().getString(R.string.attach_file_dialog_title));
            ImageView imagePreview = dialog.findViewById(R.id.preview);
            // The preview is scaled to fit 80 percent of the screen width; a 1080 px wide screen
            // gives 864 px.
            final int maxSideSize = (int) ((ActivityShowHelper.getMetrics().widthPixels * 0.8));
            setImageViewImage(attachedFile, imagePreview, null, maxSideSize);
            final EditText signatureEdit = dialog.findViewById(R.id.signature);
            signatureEdit.setText(attachedFile.signature);
            InputFilter[] filterArray = new InputFilter[1];
            // The length cap comes from maxSignatureLength as read in initView.
            filterArray[0] = new InputFilter.LengthFilter(maxSignatureLength);
            signatureEdit.setFilters(filterArray);
            final TextView setMainButton = dialog.findViewById(R.id.edit_attached_file_set_main);
            //кнопка сделать файл главным в списке
            if (attachedFileList.get(0).equals(attachedFile)) {
                // The first list entry is the main file, so its button is shown as already main
                // and disabled.
                setMainButton.setText(R.string.main_text);
                setMainButton.setEnabled(false);
            } else {
                setMainButton.setOnClickListener(new OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        // Moving the file to index 0 makes it the main one; initView then rebuilds
                        // the grid in the new order.
                        attachedFileList.remove(attachedFile);
                        attachedFileList.add(0, attachedFile);
                        setMainButton.setText(R.string.main_text);
                        setMainButton.setEnabled(false);
                        initView();
                    }
                });
            }

            TextView saveButton = dialog.findViewById(R.id.send_form_and_cancel_send_button);
            saveButton.setText(R.string.save_button_text);
            saveButton.setOnClickListener(new OnClickListener() {
                @Override
                public void onClick(View v) {
                    // The signature is written to the shared AttachedFile only when Save is
                    // pressed; closing the dialog any other way discards the edit.
                    attachedFile.signature = signatureEdit.getText().toString();
                    dialog.cancel();
                }
            });

            TextView deleteButton = dialog.findViewById(R.id.send_form_and_cancel_cancel_button);
            deleteButton.setText(R.string.delete_button_text);
            deleteButton.setOnClickListener(new OnClickListener() {
                @Override
                public void onClick(View v) {
                    // Nothing happens if the grid has not been built yet.
                    if (gridView == null) return;
                    attachedFileList.remove(attachedFile);
                    // Clearing the field value when the last file goes stops initView from seeding
                    // the empty list again from the server files in the JSON, which would bring
                    // the deleted files back.
                    if (attachedFileList.isEmpty()) properties.value = "";
                    initView();
                    dialog.cancel();
                }
            });
            dialog.show();
        }

        /**
         * Выставим изображение в ImageView аттача из ресурсов или из URI<br>
         *
         * @param attachedFile   аттач с изображением
         * @param imageView      куда вставляем картинку
         * @param progress       показывает пользователю что файл от сервера еще грузится<br>
         *                       если это не так, надо передавать null<br>
         * @param maxSideSize    максимальная длина стороны квадрата скалируемой картинки<br>
         */
        private void setImageViewImage(AttachedFile attachedFile, ImageView imageView, ProgressBar progress, int maxSideSize) {
            try {
                // Uses the first source available: a bitmap already held, then the local URI
                // scaled to maxSideSize, then a download by preview id. A URI that cannot be
                // decoded leaves the image unchanged, and errors are reported, never thrown.
                if (weakMainActivity.get() == null || attachedFile == null || imageView == null) return;
                if (attachedFile.bitmap != null) {
                    imageView.setImageBitmap(attachedFile.bitmap);
                    imageView.setBackgroundResource(R.drawable.image_button_background);
                } else if (attachedFile.uri != null) {
                    Bitmap scaledBitmap = ImageUtils.getBitmapFromUri(attachedFile.uri, maxSideSize, -1);
                    if (scaledBitmap != null) {
                        imageView.setImageBitmap(scaledBitmap);
                        imageView.setBackgroundResource(R.drawable.image_button_background);
                    }
                } else if (VERSION.SDK_INT >= VERSION_CODES.HONEYCOMB) {
                    // The download task receives the preview id path and the video code, plus the
                    // progress bar of the cell; on Honeycomb and later it runs in parallel on the
                    // thread pool.
                    tasks.add(new TasksUtils.LoadImageByIdTask(imageView, progress, BaseCreateAdFragment.this)
                                    .executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR,
                                            "/getUserImage?id=" + attachedFile.previewFileId,
                                            attachedFile.onlineVideoCode)
                    );
                } else {
                    tasks.add(new TasksUtils.LoadImageByIdTask(imageView, progress, BaseCreateAdFragment.this)
                                    .execute("/getUserImage?id=" + attachedFile.previewFileId,
                                            attachedFile.onlineVideoCode)
                    );
                }
            } catch (Throwable e) {
                Report.sendExceptionReport(e);
            }
        }


        public @Override
        String toString() {
            return "AttachFileView{" +
                    "columnsNum=" + columnsNum +
                    ", itemSideSize=" + itemSideSize +
                    ", properties=" + properties +
                    '}';
        }

        /**
         * Адаптер для вставки в сетку предварительных картинок аттачментов
         */
        private class AttachedFilesPreviewAdapter extends BaseAdapter {

            @Override
            public int getCount() {
                // The grid always has maxCount cells: filled ones first, then empty slots.
                return properties.maxCount;
            }

            @Override
            public Object getItem(int position) {
                // Positions past the last attached file yield null, which getView treats as an
                // empty slot.
                return (attachedFileList == null || position >= attachedFileList.size() || position < 0) ?
                        null : attachedFileList.get(position);
            }

            @Override
            public long getItemId(int position) {
                // Empty slots get the id -1, filled ones their position.
                return (attachedFileList == null || position >= attachedFileList.size() || position < 0) ?
                        -1 : position;
            }

            /**
             * @return количество непустых айтемов
             */
            public int getItemsCount() {
                return (attachedFileList == null) ? 0 : attachedFileList.size();
            }

            /**
             * Показатели адаптера из двух видов: чистые слоты и заполненные
             */
            @Override
            public boolean isEnabled(int position) {
                // Filled cells plus the first empty one are enabled; with 3 files and maxCount 8,
                // positions 0 to 3 are enabled and 4 to 7 are not.
                return position <= getItemsCount();
            }

            @Override
            public View getView(int position, View v1, ViewGroup vg) {
                // Builds a new cell on every call without reusing v1; each cell is a fixed square
                // of itemSideSize.
                FrameLayout cell = new FrameLayout(App.getContext());
                if (weakMainActivity.get() == null) return cell;

                cell.setLayoutParams(new AbsListView.LayoutParams(itemSideSize, itemSideSize, Gravity.CENTER));
                ProgressBar progress = new ProgressBar(App.getContext());
                progress.setLayoutParams(new FrameLayout.LayoutParams(LayoutParams.WRAP_CONTENT, LayoutParams.WRAP_CONTENT, Gravity.CENTER));
                progress.setVisibility(View.GONE);
                cell.addView(progress);
                ImageView imageView = new ImageView(App.getContext());
                imageView.setLayoutParams(new FrameLayout.LayoutParams(itemSideSize, itemSideSize, Gravity.CENTER));
                imageView.setScaleType(ImageView.ScaleType.FIT_CENTER);
                // Only the cell right after the last file gets the add photo image; all others,
                // filled or empty, get the stroke frame.
                imageView.setBackgroundResource((position == getItemsCount()) ? R.drawable.add_photo_image : R.drawable.stroke_background);
                cell.addView(imageView);
                //если не дошли до конца, пустые слоты можно игнорировать
                if (position <= getItemsCount())
                    try {
                        //если нет фото в ячейке, добавить должен открываться диалог
                        if (getItem(position) == null)
                            imageView.setOnClickListener(new OnClickListener() {
                                @Override
                                public void onClick(View v) {
                                    // Only the first empty cell reaches this listener, since later
                                    // empty cells are skipped above, so tapping it opens the
                                    // source chooser.
                                    showImageSourceChooserDialog();
                                }
                            });
                        else {
                            // The item is captured in a final local so the listener opens the
                            // dialog for this exact file even if the list changes later.
                            final AttachedFile attachedFile = (AttachedFile) getItem(position);
                            setImageViewImage((AttachedFile) getItem(position), imageView, progress, itemSideSize);
                            imageView.setOnClickListener(new OnClickListener() {
                                @Override
                                public void onClick(View v) {
                                    AttachFileView.this.showAttachFileDialog(attachedFile);
                                }
                            });
                        }
                    } catch (Throwable e) {
                        Report.sendExceptionReport(e);
                    }
                return cell;
            }
        }// end AttachedFilesPreviewAdapter


    }//end AttachFileView

    /**
     * Экшн выбора источника фотографии
     *
     * @return диалог
     */
    private AlertDialog attachFileDialog() {
        // LinkedHashMap keeps the buttons in insertion order: camera, storage, then video.
        Map<String, DialogInterface.OnClickListener> buttons = new LinkedHashMap<>();
        DialogInterface.OnClickListener cameraClick = new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {
                // The previous path is cleared first, so a failed file creation leaves no stale
                // path behind.
                setPhotoPath(null);
                if (weakMainActivity.get() != null) {
                    Intent takePictureIntent = new Intent(MediaStore.ACTION_IMAGE_CAPTURE);

                    File photoFile = null;
                    try {
                        photoFile = ImageUtils.createImageFile();
                    } catch (IOException ignored) {
                    }

                    // If the image file cannot be created, the camera is not started and the
                    // dialog simply closes.
                    if (photoFile != null) {
                        setPhotoPath(photoFile.getAbsolutePath());
                        // FileProvider builds a content URI; the authority string must match the
                        // provider declared for the app, or getUriForFile throws.
                        Uri photoURI = FileProvider.getUriForFile(weakMainActivity.get(),
                                "ru.melsatix.android.fileprovider", photoFile);
                        // Jelly Bean and later get the content URI, older versions a plain file
                        // URI.
                        if (VERSION.SDK_INT >= VERSION_CODES.JELLY_BEAN)
                            takePictureIntent.putExtra(MediaStore.EXTRA_OUTPUT, photoURI);
                        else {
                            takePictureIntent.putExtra(MediaStore.EXTRA_OUTPUT,
                                    Uri.fromFile(photoFile));
                        }
                        // ClipData together with the grant flags hands read and write permission
                        // on the content URI to the camera app.
                        if (VERSION.SDK_INT >= VERSION_CODES.JELLY_BEAN)
                            takePictureIntent.setClipData(ClipData.newRawUri("", photoURI));
                        takePictureIntent.addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION
                                | Intent.FLAG_GRANT_WRITE_URI_PERMISSION);
                        // The result returns to the activity under REQUEST_CODE_CAMERA_PIC, the
                        // code AttachFileTask handles by reading the output file.
                        weakMainActivity.get().startActivityForResult(takePictureIntent, MainActivity.REQUEST_CODE_CAMERA_PIC);
                    }
                }
                dialog.dismiss();
            }
        };

        DialogInterface.OnClickListener galleryClick = new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {
                Intent photoPickerIntent = new Intent();
                photoPickerIntent.setType("image/*");
                String importTitle = App.getContext().getString(R.string.select_photo_title);
                // ACTION_GET_CONTENT goes through a chooser; the result returns under
                // REQUEST_CODE_SELECT_FILE, whose AttachFileTask branch opens the data URI.
                photoPickerIntent.setAction(Intent.ACTION_GET_CONTENT);
                if (weakMainActivity.get() != null)
                    weakMainActivity.get().startActivityForResult(Intent.createChooser(photoPickerIntent, importTitle), MainActivity.REQUEST_CODE_SELECT_FILE);
                dialog.dismiss();
            }
        };

        DialogInterface.OnClickListener youtubeClick = new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {
                if (weakMainActivity.get() != null) {
                    AlertDialog.Builder alert = new AlertDialog.Builder(weakMainActivity.get());

                    alert.setTitle(R.string.youtube_url_input);

                    // Set an EditText view to get user input
                    LinearLayout linear = new LinearLayout(weakMainActivity.get());
                    linear.setOrientation(LinearLayout.VERTICAL);

                    final EditText input = new EditText(weakMainActivity.get());
                    TextView hint = new TextView(weakMainActivity.get());
                    hint.setText(R.string.youtube_url_input_hint);
                    linear.addView(input);
                    linear.addView(hint);
                    alert.setView(linear);

                    alert.setPositiveButton(R.string.save_button_text, new DialogInterface.OnClickListener() {
                        public void onClick(DialogInterface dialog, int whichButton) {
                            // The entered URL is reduced to a video code; a null or blank result
                            // shows an error toast and attaches nothing.
                            String value = StringUtils.ytCodeByUrl(input.getText().toString());
                            if (value == null || "".equals(value.trim())) {
                                Toast.makeText(weakMainActivity.get(), R.string.error_youtube_parsing, Toast.LENGTH_LONG).show();
                            } else {
                                Intent it = new Intent();
                                it.putExtra("youtubeCode", value);

                                // The code travels under the youtubeCode extra, the key
                                // AttachFileTask reads, with no follow-up action.
                                attachFile(it, 77, null);
                            }

                        }
                    });

                    alert.setNegativeButton(R.string.cancel_button_text,
                            new DialogInterface.OnClickListener() {
                                public void onClick(DialogInterface dialog, int whichButton) {
                                    dialog.cancel();
                                }
                            });

                    alert.create().show();
                }
                // The source chooser closes at once; the input dialog is separate and stays open.
                dialog.dismiss();
            }
        };
        buttons.put(App.getContext().getString(R.string.from_camera_button_text), cameraClick);
        buttons.put(App.getContext().getString(R.string.from_storage_button_text), galleryClick);
        buttons.put(App.getContext().getString(R.string.from_youtube_button_text), youtubeClick);

        // The dialog is bound to the activity current at this call, and
        // showImageSourceChooserDialog keeps it for reuse.
        return DialogUtils.multiButtonDialog(App.getContext().getString(R.string.select_photo_place_dialog_title), weakMainActivity.get(), buttons);

    }

    /**
     * При инициализации страницы, прежде чем отображать поля,<br>
     * надо показать прогрессбар и инициализировать карту для<br>
     * проставления условий отображения<br>
     */
    abstract class InitPageTask extends AsyncTask<Void, Void, ServerResponse> {
        /**
         * Maps fields with show conditions to their views, and property names to the field views
         * whose values those conditions test; saveViewField fills both and checkAndHide reads
         * them.
         */
        Map<CreateAdFormField, View> conditionsFieldViewMap = new HashMap<>();
        Map<String, ViewField> conditionsPropertyViewMap = new HashMap<>();
        /**
         * Set in onPreExecute and handed to each CheckBoxView.
         */
        SharedPreferences preferences = null;

        @Override
        protected void onPreExecute() {
            // If the fragment cannot run UI work, setup is skipped and preferences stays null.
            if (TasksUtils.testPreAndPostCantRun(BaseCreateAdFragment.this)) return;
            // Marks a load in progress: shows the progress bar and empties and hides the form
            // until the subclass fills it.
            initMayRun = false;
            loadingProgress.setVisibility(View.VISIBLE);
            fieldsLayout.removeAllViews();
            fieldsLayout.setVisibility(View.GONE);
            //кэшируемые данные
            preferences = App.getContext().getSharedPreferences("shared_create_ad_fields", Context.MODE_PRIVATE);
        }


        /**
         * Проверяет условия отображения полей и скрывает/показывает их<br>
         * параметр dependency нужен для работы условий "показать при ..."<br>
         */
        void checkAndHide() {
            // Must run after every field was registered through saveViewField, since only
            // properties already in the map get linked. For each conditional field the JSON maps
            // property names to required values; {"type":"sale"} links the view to the field whose
            // property is type, applies its current value once and adds a listener that applies
            // each change. Each call adds new listeners, so repeated calls stack them.
            if (conditionsFieldViewMap == null || conditionsFieldViewMap.size() == 0) return;
            for (final CreateAdFormField field : conditionsFieldViewMap.keySet()) {
                try {
                    final View view = conditionsFieldViewMap.get(field);
                    if (view == null) continue;
                    // Invalid condition JSON skips that field silently, and keys naming unknown
                    // properties are ignored.
                    JSONObject dependency = new JSONObject(field.showConditionsJSON);
                    Iterator<String> iterator = dependency.keys();

                    while (iterator.hasNext()) {
                        final String property = iterator.next();
                        final String correctValue = dependency.getString(property);
                        if (conditionsPropertyViewMap.containsKey(property) && conditionsPropertyViewMap.get(property) != null) {
                            final BaseFormFieldView f = conditionsPropertyViewMap.get(property).getView();
                            CreateAdFormField field1 = conditionsPropertyViewMap.get(property).getField();
                            if (field1 != null)
                                MainCreateAdView.checkAndHide(view, correctValue, field1.value);

                            f.addValueChangeListener(new BaseListener() {
                                @Override
                                public void execute(Object o) {
                                    String currentValue = ((CreateAdFormField) o).value;
                                    MainCreateAdView.checkAndHide(view, correctValue, currentValue);
                                }
                            });
                        }

                    }
                    // Debug log of whether each conditional field ended up visible.
                    Log.d("CAMELOID", "field conditions: " + field.property + " - " + (view.getVisibility() == View.VISIBLE));

                } catch (JSONException ex) {
                }
            }
        }

        /**
         * Fields without conditions or without a property name stay out of the matching map; a
         * later field with the same property replaces the earlier entry.
         */
        void saveViewField(ViewField viewField) {
            if (viewField == null) return;
            CreateAdFormField field = viewField.getField();
            BaseFormFieldView view = viewField.getView();
            if (view == null || field == null) return;

            if (StringUtils.isNotEmpty(field.showConditionsJSON))
                conditionsFieldViewMap.put(field, view);
            if (StringUtils.isNotEmpty(field.property)) {
                conditionsPropertyViewMap.put(field.property, viewField);
            }
        }

        /**
         * Handles only checkBox, file and submit types. Checkboxes are registered for conditions
         * and added; the file type adds the attachment block and returns true at once. Submit adds
         * its button through addSendButton yet returns false, like any unknown type, because view
         * stays null.
         */
        boolean addFormField(CreateAdFormField field) {
            if (weakMainActivity.get() == null) return false;
            View view = null;
            //лэйаут для вставки одного свойства
            if ("checkBox".equals(field.type))
                view = new CheckBoxView(weakMainActivity.get(), field, preferences);
            else if ("file".equals(field.type)) {
                fieldsLayout.addView(getAttachFileField(field));
                return true;
            } else if ("submit".equals(field.type))
                addSendButton(field);
            if (view != null) {
                // The cast requires CheckBoxView to be a ViewField.
                saveViewField((ViewField) view);
                fieldsLayout.addView(view);
                return true;
            }
            return false;
        }

        /**
         * Загрузка файла (только загрузка, а не отправка самого сообщения)
         *
         * @param field данные поля прикрепления файла
         * @return вью прикрепления файла
         */
        AttachFileView getAttachFileField(CreateAdFormField field) {
            // Creates the attachment block and stores it in attachFileView, which AttachFileTask
            // refreshes after uploads. If the activity was opened with a shared stream or video
            // code not yet attached, a shared image task is started for it with no follow-up
            // action.
            if (weakMainActivity.get() == null) return null;
            attachFileView = new AttachFileView(field);
            if (!sendImageIsAlreadyAttached) {
                Intent intent = weakMainActivity.get().getIntent();
                if (intent.hasExtra(Intent.EXTRA_STREAM) || intent.getStringExtra("youtubeCode") != null) {
                    if (VERSION.SDK_INT >= VERSION_CODES.HONEYCOMB)
                        tasks.add(new AttachFileTask(intent, MainActivity.REQUEST_CODE_SHARED_IMAGE, null).executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR));
                    else tasks.add(new AttachFileTask(intent, MainActivity.REQUEST_CODE_SHARED_IMAGE, null).execute());
                }
            }
            return attachFileView;
        }

        /**
         * Кнопка отправки формы
         *
         * @param field если не пустая, то кнопка спрятана пока не установлено значение поля<br>
         */
        void addSendButton(CreateAdFormField field) {
            // The button is looked up by id inside fieldsLayout, which returns the first match, so
            // the form should hold one such button. The label reads create in new mode and save
            // when editing; a tap passes the button to the subclass's sendForm.
            if (weakMainActivity.get() == null) return;
            fieldsLayout.addView(View.inflate(App.getContext(), R.layout.view_bordered_text_button, null));
            LinearLayout.LayoutParams buttonLayoutParams = new LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT,
                    (int) TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, 1, ActivityShowHelper.getMetrics()));
            (buttonLayoutParams).setMargins(0, 0, 0, 0);
            final TextView submit = fieldsLayout.findViewById(R.id.bordered_button);
            submit.setText(StringUtils.isEmpty(editAdId) ? R.string.create_button_text : R.string.save_button_text);
            submit.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    sendForm(submit);
                }
            });
            submit.setBackgroundResource(R.drawable.priority_image_button_background);
            submit.setTextColor(Color.WHITE);
            submit.setTextSize(TypedValue.COMPLEX_UNIT_SP, App.getContext().getResources().getInteger(R.integer.text_size_l));
            // When a main field is named, the button starts enabled only if that field's value
            // parses as true, ignoring case; any other value, null included, disables it.
            if (!StringUtils.isEmpty(field.mainField)) {
                MainCreateAdView view = fieldsLayout.findViewWithTag(field.mainField);
                if (view != null) submit.setEnabled(Boolean.parseBoolean(view.properties.value));
            }
            //обновление доступности кнопки при изменении главного поля
            if (!StringUtils.isEmpty(field.mainField)) {
                // Broadcasts whose action is the main field name update the button from an extra
                // under the same name; the receiver is kept in receivers so onDestroy can
                // unregister it.
                BroadcastReceiver mainFieldListener = new BroadcastReceiver() {
                    @Override
                    public void onReceive(Context context, Intent intent) {
                        submit.setEnabled(Boolean.parseBoolean(intent.getStringExtra(field.mainField)));
                    }
                };
                IntentFilter filter = new IntentFilter(field.mainField);
                App.getContext().registerReceiver(mainFieldListener, filter);
                receivers.add(mainFieldListener);
            }

        }
    }

}
