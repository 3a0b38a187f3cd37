/*
 * Builds the vertical content of a notepad picker with three parts, separated by 1-pixel gray
 * lines. At the top is a row for creating a notepad by name; below it is an entry for the fixed
 * escaped name literal, followed by one entry per stored user notepad. Every way of choosing
 * passes a UserNotepad to the same selectListener: tapping an entry, or creating or finding a
 * notepad by name. The listener decides what happens next. Each entry switches in place between a
 * display mode and a rename mode by clearing and rebuilding its own children.
 */
package ru.melsatix.android.view.content.notepad;

import android.graphics.Color;
import android.text.InputFilter;
import android.text.TextUtils;
import android.util.TypedValue;
import android.view.Gravity;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AbsListView;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;
import android.widget.Toast;

import java.sql.SQLException;

import ru.melsatix.R;
import ru.melsatix.android.controller.App;
import ru.melsatix.android.model.Report;
import ru.melsatix.android.model.notepad.UserNotepad;
import ru.melsatix.android.model.utils.BaseListener;
import ru.melsatix.android.model.utils.NotepadUtils;
import ru.melsatix.android.model.utils.StringUtils;
import ru.melsatix.android.view.ViewShowHelper;

public class ChangeUserNotepadDialogLayout extends LinearLayout {

    /**
     * The list is filled once, here, from the notepads stored at this moment; nothing in this
     * class reloads it later.
     */
    public ChangeUserNotepadDialogLayout(final BaseListener selectListener) {
        super(App.getContext());

        initView(selectListener);
    }

    private void initView(final BaseListener selectListener) {
        removeAllViews();

        setOrientation(VERTICAL);

        addView(initCreateNotepadLayout(selectListener));

        addView(initHorizontalSeparator());
        // The fixed-name entry is a new UserNotepad built from the literal rather than loaded from
        // storage, and it always comes before the stored notepads.
        addView(new UserNotepadListItemView(new UserNotepad("\u041e\u0441\u043d\u043e\u0432\u043d\u043e\u0439"),
                selectListener));

        for (UserNotepad un : NotepadUtils.loadAllUserNotepads()) {
            // A separator is added before each stored notepad, so one line sits between every pair
            // of neighbouring rows.
            addView(initHorizontalSeparator());
            addView(new UserNotepadListItemView(un, selectListener));
        }
    }

    private static LinearLayout initHorizontalSeparator() {
        LinearLayout view = new LinearLayout(App.getContext());
        // The height of 1 is in raw pixels, so the line is one physical pixel thick at any screen
        // density.
        view.setLayoutParams(new LinearLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, 1));
        view.setBackgroundColor(Color.parseColor("#cccccc"));

        return view;
    }

    private static LinearLayout initCreateNotepadLayout(final BaseListener selectListener) {
        final EditText newNotepadName = new EditText(App.getContext());
        // Zero width with weight 1 lets the text field take all the space the button leaves free
        // in the row.
        newNotepadName.setLayoutParams(new LinearLayout.LayoutParams(0,
                ViewGroup.LayoutParams.MATCH_PARENT, 1));
        newNotepadName.setHint(R.string.hint_name_for_new_notepad);
        newNotepadName.setSingleLine();
        // Typing is limited to 20 characters.
        newNotepadName.setFilters(new InputFilter[]{new InputFilter.LengthFilter(20)});

        ImageView createButton = new ImageView(App.getContext());
        createButton.setLayoutParams(new LinearLayout.LayoutParams(
                ViewGroup.LayoutParams.WRAP_CONTENT, ViewGroup.LayoutParams.WRAP_CONTENT));
        createButton.setBackgroundResource(R.drawable.image_button_background);
        createButton.setImageResource(R.drawable.ic_add_new);
        createButton.setOnClickListener(new OnClickListener() {
            @Override
            public void onClick(View v) {
                // Names are resolved in order. An empty name shows a toast. The fixed literal
                // selects a new, unsaved UserNotepad. An existing stored name selects that
                // notepad, so retyping a name reuses it instead of creating a duplicate. Any other
                // name is created and then reloaded from storage before it is selected.
                String name = newNotepadName.getText().toString();

                if (StringUtils.isEmpty(name)) {
                    Toast.makeText(App.getContext(), R.string.error_empty_notepad_name,
                            Toast.LENGTH_LONG).show();
                    return;
                }

                if ("\u041e\u0441\u043d\u043e\u0432\u043d\u043e\u0439".equals(name)) {
                    selectListener.execute(new UserNotepad(name));
                    return;
                }

                UserNotepad notepad = NotepadUtils.loadUserNotepadByName(name);
                if (notepad != null) {
                    selectListener.execute(notepad);
                    return;
                }

                boolean created = NotepadUtils.createUserNotepad(name);
                // If creation fails, nothing is selected and this handler shows no message itself.
                if (created)
                    selectListener.execute(NotepadUtils.loadUserNotepadByName(name));
            }
        });

        LinearLayout layout = new LinearLayout(App.getContext());
        layout.setLayoutParams(new AbsListView.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT,
                ViewGroup.LayoutParams.WRAP_CONTENT));
        // The same inner padding is used on every side, and the white background matches the entry
        // rows below.
        layout.setPadding(ViewShowHelper.IN_PADDING, ViewShowHelper.IN_PADDING,
                ViewShowHelper.IN_PADDING, ViewShowHelper.IN_PADDING);
        layout.setBackgroundColor(Color.WHITE);
        layout.addView(newNotepadName);
        layout.addView(createButton);

        return layout;
    }

    /**
     * One notepad entry row. initManageView and initRenameView each clear the row's children and
     * rebuild them, so the row shows exactly one mode at a time.
     */
    private class UserNotepadListItemView extends LinearLayout {

        private UserNotepadListItemView(final UserNotepad notepad,
                                        final BaseListener selectListener) {
            super(App.getContext());

            setOrientation(HORIZONTAL);
            setLayoutParams(new ViewGroup.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT,
                    ViewGroup.LayoutParams.WRAP_CONTENT));
            setPadding(ViewShowHelper.IN_PADDING, 0, ViewShowHelper.IN_PADDING, 0);
            setBackgroundColor(Color.WHITE);

            initManageView(notepad, selectListener);
        }

        /**
         * The edit field is filled with the current name, and focus is requested at the end so
         * typing goes straight into it.
         */
        private void initRenameView(final UserNotepad notepad, final BaseListener selectListener) {
            removeAllViews();

            final EditText nameEditView = new EditText(App.getContext());
            nameEditView.setLayoutParams(new LinearLayout.LayoutParams(0,
                    LayoutParams.WRAP_CONTENT, 1));
            nameEditView.setSingleLine();
            nameEditView.setEllipsize(TextUtils.TruncateAt.END);
            nameEditView.setGravity(Gravity.CENTER_VERTICAL | Gravity.LEFT);
            nameEditView.setHint(R.string.hint_user_notepad_name);
            nameEditView.setText(notepad.name);
            addView(nameEditView);

            ImageView acceptButton = getTemplateImageButton();
            acceptButton.setImageResource(R.drawable.ic_accept);
            acceptButton.setContentDescription(App.getContext().getString(
                    R.string.description_save_user_notepad));
            acceptButton.setOnClickListener(new OnClickListener() {
                @Override
                public void onClick(View v) {
                    String name = nameEditView.getText().toString();

                    if (StringUtils.isEmpty(name)) {
                        Toast.makeText(App.getContext(), R.string.error_empty_notepad_name,
                                Toast.LENGTH_LONG).show();
                        return;
                    }

                    // The name is validated only when it has changed, so accepting an unchanged
                    // name simply returns to display mode.
                    if (!notepad.name.equals(name)
                            && !NotepadUtils.checkValidNotepadNameWithShowToast(name))
                    {
                        return;
                    }

                    // The rename is persisted through the DAO. A SQLException is reported, and the
                    // row still returns to display mode showing whatever notepad.name holds after
                    // the rename call.
                    if (!notepad.name.equals(name)) {
                        try {
                            NotepadUtils.renameUserNotepad(notepad, name);
                            App.getUserNotepadsDao().createOrUpdate(notepad);

                        } catch (SQLException ex) {
                            Report.sendExceptionReport(ex);
                        }
                    }

                    // The row goes back to display mode on every path that gets past the
                    // empty-name check and the validity check.
                    initManageView(notepad, selectListener);
                }
            });
            addView(acceptButton);

            nameEditView.requestFocus();
        }

        private void initManageView(final UserNotepad notepad, final BaseListener selectListener) {
            removeAllViews();

            TextView manageView = new TextView(App.getContext());
            manageView.setLayoutParams(new LinearLayout.LayoutParams(0,
                    ViewGroup.LayoutParams.MATCH_PARENT, 1));
            manageView.setSingleLine();
            // The size is read as a pixel dimension and applied with COMPLEX_UNIT_PX, so it is not
            // scaled a second time.
            manageView.setTextSize(TypedValue.COMPLEX_UNIT_PX,
                    App.getContext().getResources().getDimensionPixelSize(R.dimen.text_size_m));
            manageView.setEllipsize(TextUtils.TruncateAt.END);
            manageView.setGravity(Gravity.CENTER_VERTICAL | Gravity.LEFT);
            manageView.setPadding(ViewShowHelper.IN_PADDING, 0, 0, 0);
            manageView.setBackgroundResource(R.drawable.image_button_background);
            // The whole name area is the tap target that selects this notepad.
            manageView.setOnClickListener(new OnClickListener() {
                @Override
                public void onClick(View v) {
                    selectListener.execute(notepad);
                }
            });
            addView(manageView);

            // A notepad with an empty name is shown under the fixed literal, and the early return
            // leaves it with no rename button.
            if (StringUtils.isEmpty(notepad.name)) {
                manageView.setText("\u041e\u0441\u043d\u043e\u0432\u043d\u043e\u0439");
                return;
            }

            manageView.setText(notepad.name);

            // the default notepad cannot be renamed
            ImageView renameButton = getTemplateImageButton();
            // INVISIBLE keeps the button's space, so the row lines up with its neighbours, but the
            // button can be neither seen nor tapped.
            renameButton.setVisibility("\u041e\u0441\u043d\u043e\u0432\u043d\u043e\u0439".equals(notepad.name)
                    ? INVISIBLE : VISIBLE);
            renameButton.setImageResource(R.drawable.ic_edit);
            renameButton.setContentDescription(App.getContext().getString(
                    R.string.description_rename_user_notepad));
            renameButton.setOnClickListener(new OnClickListener() {
                @Override
                public void onClick(View v) {
                    initRenameView(notepad, selectListener);
                }
            });
            addView(renameButton);
        }

        /**
         * Shared styling for the rename and accept buttons: wrap-content size, the common button
         * background and an icon scaled to fit.
         */
        private ImageView getTemplateImageButton() {
            ImageView view = new ImageView(App.getContext());
            view.setLayoutParams(new LinearLayout.LayoutParams(
                    LayoutParams.WRAP_CONTENT, LayoutParams.WRAP_CONTENT));
            view.setBackgroundResource(R.drawable.image_button_background);
            view.setScaleType(ImageView.ScaleType.FIT_CENTER);

            return view;
        }

    }

}
