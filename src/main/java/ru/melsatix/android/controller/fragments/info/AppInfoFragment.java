package ru.melsatix.android.controller.fragments.info;

import android.app.AlertDialog;
import android.content.Intent;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.net.Uri;
import android.os.Bundle;
import android.text.method.LinkMovementMethod;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import java.util.Calendar;

import ru.melsatix.R;
import ru.melsatix.android.controller.App;
import ru.melsatix.android.controller.fragments.MainFragment;
import ru.melsatix.android.model.Report;
import ru.melsatix.android.model.utils.DialogUtils;
import ru.melsatix.android.model.utils.IntentUtils;
import ru.melsatix.android.model.utils.TasksUtils;
import ru.melsatix.android.model.utils.server.ServerResponse;

public class AppInfoFragment extends MainFragment {

  private class CheckHasUpdatesTask extends TasksUtils.CheckHasUpdatesTask {

    @Override
    protected void postExecute(ServerResponse response) {
      // The fragment may have been torn down while the request ran; TasksUtils decides, and a true
      // result skips all view work.
      if (TasksUtils.testPreAndPostCantRun(AppInfoFragment.this)) {
        return;
      }
      View newVersionAlert = mainView.findViewById(R.id.page_app_info_new_version_alert);
      if (newVersionAlert == null) {
        return;
      }
      // The alert is shown only on a successful response where the local version code is positive
      // and lower than the server's. For example, local 41 against server 42 shows it. Equal
      // codes, a local code of 0 or any failed response fall through and hide it.
      if (ServerResponse.CODE_SUCCESS == response.code) {
        int thisVersionCode = getThisVersionCode();
        if (thisVersionCode > 0 && thisVersionCode < getCurrentVersionCode(response)) {
          newVersionAlert.setVisibility(View.VISIBLE);
          return;
        }
      }
      newVersionAlert.setVisibility(View.GONE);
    }
  }

  @Override
  public View getMainView(LayoutInflater inflater, ViewGroup container) {
    return inflater.inflate(R.layout.page_app_info, container, false);
  }

  @Override
  public void initFragment(LayoutInflater inflater, Bundle savedInstanceState) {
    // With no live activity, nothing is set up, not even the update check.
    if (weakMainActivity.get() == null) {
      return;
    }

    // The task is started with the fragment's tasks collection, and its result is applied in
    // postExecute above.
    new CheckHasUpdatesTask().start(tasks);

    mainView.findViewById(R.id.page_app_info_logo).setOnClickListener(new View.OnClickListener() {

      @Override
      public void onClick(View view) {
        App.getContext().startActivity(
            new Intent(Intent.ACTION_VIEW, Uri.parse(App.getContext().getString(R.string.site_link))).setFlags(Intent.FLAG_ACTIVITY_NEW_TASK));
      }
    });
    TextView versionTextView = (TextView) mainView.findViewById(R.id.page_app_info_version);
    // If the package lookup fails, the error is reported and the version line is hidden instead of
    // showing an empty version.
    try {
      PackageInfo pInfo = App.getContext().getPackageManager().getPackageInfo(App.getContext().getPackageName(), 0);
      String version = pInfo.versionName;
      String versionText = App.getContext().getString(R.string.version_text) + " " + version;
      versionTextView.setText(versionText);
    } catch (PackageManager.NameNotFoundException e) {
      Report.sendExceptionReport(e);
      versionTextView.setVisibility(View.GONE);
    }
    mainView.findViewById(R.id.app_info_contact_dev).setOnClickListener(new View.OnClickListener() {

      @Override
      public void onClick(View view) {
        // Asks for a tab change by broadcast, passing 2 under the code extra; whoever receives
        // that broadcast picks the tab.
        App.getContext().sendBroadcast(new Intent(App.getContext().getString(R.string.intent_filter_need_change_tab))
            .putExtra(App.getContext().getString(R.string.code_extra_name), 2));
      }
    });
    mainView.findViewById(R.id.page_app_info_last_updates).setOnClickListener(new View.OnClickListener() {

      @Override
      public void onClick(View view) {
        // A NullPointerException thrown while building or showing the dialog is swallowed, so the
        // click simply does nothing.
        try {
          DialogUtils.getStartupUpdateChangesDialog(weakMainActivity.get(), true).show();
        } catch (NullPointerException e) {
          // ничего не делаем
        }
      }
    });
    mainView.findViewById(R.id.page_app_info_check_updates).setOnClickListener(new View.OnClickListener() {

      @Override
      public void onClick(View view) {
        IntentUtils.showCameloidAppInMarket();
      }
    });
    // This button and the check-updates row above both make the same IntentUtils call.
    mainView.findViewById(R.id.page_app_info_update_button).setOnClickListener(new View.OnClickListener() {

      @Override
      public void onClick(View view) {
        IntentUtils.showCameloidAppInMarket();
      }
    });
    mainView.findViewById(R.id.page_app_info_confidentiality).setOnClickListener(new View.OnClickListener() {

      @Override
      public void onClick(View view) {
        try {
          AlertDialog dialog = DialogUtils.getSimpleDialogWithTitle(
              weakMainActivity.get(), App.getContext().getString(R.string.confidentiality), "Политика конфиденциальности");

          // show() must come first because the dialog's message view is only created when it is
          // shown. After that, LinkMovementMethod makes links in the message clickable.
          dialog.show();
          ((TextView) dialog.findViewById(android.R.id.message)).setMovementMethod(LinkMovementMethod.getInstance());
        } catch (NullPointerException e) {
          // ничего не делаем
        }
      }
    });
    String copyright = App.getContext().getString(R.string.copyright);
    TextView copyrightTV = (TextView) mainView.findViewById(R.id.app_info_copyright);
    String cameloidStartYear = "2019";
    copyrightTV.setText(String.format(copyright, "" + (Calendar.getInstance().get(Calendar.YEAR) > Integer.parseInt(cameloidStartYear)
        ? Calendar.getInstance().get(Calendar.YEAR) : Integer.parseInt(cameloidStartYear))));
  }

}
