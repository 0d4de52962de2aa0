/*
 * Shows an update prompt for the UpdateInfo in the launching intent and, if it is accepted,
 * downloads the new APK while a progress dialog tracks it. A resultCode other than 1 closes the
 * activity at once, and updateMode 1 picks the forced prompt, whose decline path calls exit()
 * instead of finish(). beginDownload builds the progress view, opens a cancelable dialog and
 * starts an UpdateDownload whose callbacks clear mUpdateThread, dismiss the dialog and then launch
 * the installer or show a failure toast. The forceUpdate flag captured there decides how each
 * cancel, failure or success path closes.
 */
package com.solletia.nscreen.mobile.market;

import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;
import android.view.ViewGroup;
import android.widget.LinearLayout;
import android.widget.ProgressBar;
import android.widget.TextView;
import android.widget.Toast;

import com.solletia.nscreen.mobile.dapingmu.R;
import com.solletia.nscreen.mobile.market.httpdownload.UpdateDownload;
import com.solletia.nscreen.mobile.market.model.UpdateInfo;

public class UpdateApplicationActivity extends BaseActivity {

    private UpdateInfo info;
    /**
     * Holds the running download, or null once it has succeeded, failed or been cancelled; the
     * cancel handlers check it so they only stop a download still in progress.
     */
    private UpdateDownload mUpdateThread;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        // Assumes the extra is present, and its resultCode decides whether any dialog is shown.
        info = (UpdateInfo) getIntent().getSerializableExtra("updateInfo");
        if (info.resultCode != 1) {
            finish();
            return;
        }
        // updateMode 1 forces the update; any other value offers an optional one that can be
        // skipped with finish().
        if (info.updateMode == 1)
            showForceUpdateDialog();
        else
            showUpdateDialog();
    }

    private void showUpdateDialog() {
        AlertDialog dialog = new AlertDialog.Builder(this).create();
        dialog.setMessage(String.format(getResources().getString(R.string.check_update_version_prompt), info.version));
        dialog.setButton(getResources().getString(R.string.setting_update), new DialogInterface.OnClickListener() {

            @Override
            public void onClick(DialogInterface dialog, int which) {
                beginDownload(false);
            }
        });

        dialog.setButton3(getResources().getString(R.string.check_update_cancel),
                new DialogInterface.OnClickListener() {

                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        finish();
                    }
                });

        // Not cancelable, so the back key cannot dismiss the prompt without a choice.
        dialog.setCancelable(false);
        dialog.show();
    }

    private void showForceUpdateDialog() {
        AlertDialog dialog = new AlertDialog.Builder(this).create();
        dialog.setMessage(String.format(getResources().getString(R.string.check_update_version_force_prompt),
                info.version));
        dialog.setButton(getResources().getString(R.string.setting_update), new DialogInterface.OnClickListener() {

            @Override
            public void onClick(DialogInterface dialog, int which) {
                beginDownload(true);
            }
        });

        dialog.setButton3(getResources().getString(R.string.details_quit), new DialogInterface.OnClickListener() {

            @Override
            public void onClick(DialogInterface dialog, int which) {
                // Declining a forced update goes through exit() rather than finish().
                exit();
            }
        });

        dialog.setCancelable(false);
        dialog.show();
    }

    private void beginDownload(final boolean forceUpdate) {
        LinearLayout layout = generateDownloadView();
        AlertDialog.Builder download = new AlertDialog.Builder(this);
        download.setIcon(android.R.drawable.stat_sys_download);
        download.setTitle(R.string.downloading);
        download.setView(layout);
        download.setNegativeButton(getResources().getString(R.string.details_cancel),
                new DialogInterface.OnClickListener() {

                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        // This button and the cancel listener below run the same steps: stop any
                        // live download, then call exit() for a forced update or finish()
                        // otherwise.
                        if (mUpdateThread != null)
                            mUpdateThread.cancelDownload();
                        if (forceUpdate)
                            exit();
                        else
                            finish();
                    }
                });
        final AlertDialog downloadDialog = download.show();
        // Unlike the prompts, this dialog stays cancelable, so the back key reaches this listener
        // with the same result as the cancel button.
        downloadDialog.setOnCancelListener(new DialogInterface.OnCancelListener() {

            @Override
            public void onCancel(DialogInterface dialog) {
                if (mUpdateThread != null)
                    mUpdateThread.cancelDownload();
                if (forceUpdate)
                    exit();
                else
                    finish();
            }

        });
        // Children are fetched by index, which relies on generateDownloadView adding the TextView
        // first (index 0) and the ProgressBar second (index 1).
        mUpdateThread = new UpdateDownload(this, (ProgressBar) layout.getChildAt(1), (TextView) layout.getChildAt(0),
                info.apkUrl) {

            @Override
            public void onSuccess() {
                // Cleared first so a later cancel does not act on a finished download.
                mUpdateThread = null;
                downloadDialog.dismiss();
                // The downloaded file is opened with ACTION_VIEW and the APK MIME type, which
                // hands it to the package installer. It starts in a new task, and this activity
                // then closes as forceUpdate decides.
                Intent install = new Intent(Intent.ACTION_VIEW);
                install.setDataAndType(Uri.fromFile(getFile()), "application/vnd.android.package-archive");
                install.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
                startActivity(install);
                if (forceUpdate)
                    exit();
                else
                    finish();
            }

            @Override
            public void onCancel() {
                mUpdateThread = null;
            }

            @Override
            protected void onFail(String s) {
                mUpdateThread = null;
                downloadDialog.dismiss();
                Toast.makeText(UpdateApplicationActivity.this, R.string.download_failed, Toast.LENGTH_LONG).show();
                if (forceUpdate)
                    exit();
                else
                    finish();
            }
        };
        mUpdateThread.start();
    }

    /**
     * Display density relative to a 1.5 (hdpi) baseline.
     */
    static public float getDensity(Context ctx) {
        // For example, density 3.0 gives 2.0, so 15 units become 30 pixels; density 1.0 gives
        // about 0.67, so 15 units become 10.
        return ctx.getResources().getDisplayMetrics().density / 1.5f;
    }

    /**
     * Builds the dialog content in code: a vertical layout holding a description TextView and then
     * a determinate horizontal ProgressBar, with padding and top margin scaled by getDensity.
     */
    private LinearLayout generateDownloadView() {
        LinearLayout pLayout = new LinearLayout(this);
        float density = getDensity(this);
        pLayout.setOrientation(LinearLayout.VERTICAL);
        pLayout.setPadding((int) (15 * density), (int) (5 * density), (int) (15 * density), (int) (5 * density));
        pLayout.setLayoutParams(new ViewGroup.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT,
                ViewGroup.LayoutParams.WRAP_CONTENT));
        TextView tvDownDesc = new TextView(this);
        tvDownDesc.setTextSize(16);
        pLayout.addView(tvDownDesc);
        ProgressBar pbDownload = new ProgressBar(this, null, android.R.attr.progressBarStyleHorizontal);
        pbDownload.setIndeterminate(false);
        LinearLayout.LayoutParams pbParams = new LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT,
                LinearLayout.LayoutParams.WRAP_CONTENT);
        pbParams.topMargin = (int) (5 * density);
        pLayout.addView(pbDownload, pbParams);

        return pLayout;
    }

    /**
     * Gives every forced-update path one shared exit call, which delegates to closeAll().
     */
    private void exit() {
        closeAll();
    }
}
