/*
 * Shows a PDF content item, keeping a copy in the public Download folder and reusing it when one
 * is already there and readable. Otherwise it checks the address with a HEAD request and, if that
 * reports a PDF type, streams the file there with GET before drawing it in the PDF view. Storage
 * write permission gates all of this: downloadPDF runs from onViewCreated when permission is held,
 * or from the permission result once it is granted, and a denial ends in a blocking dialog that
 * leaves the screen. downloadPDF sets mUrl, mPath and mFile, which loadPDF, deleteFile and the
 * open-externally menu action then read.
 */
package com.cyvibex.core.fragments;

import android.Manifest;
import android.app.Activity;
import android.app.AlertDialog;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.os.Environment;
import android.support.annotation.NonNull;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ProgressBar;
import android.widget.TextView;

import com.joanzapata.pdfview.PDFView;
import com.koushikdutta.async.future.Future;
import com.koushikdutta.ion.Ion;
import com.cyvibex.core.R;
import com.cyvibex.core.model.Server;

import java.io.File;
import java.io.IOException;
import java.util.concurrent.CancellationException;

import org.json.JSONObject;

public class PdfFragment extends BaseContentFragment implements FragmentFactory.ContentFragment {

    private PDFView mPdfView;
    private ProgressBar mProgressBar;
    private TextView mTextViewProgress;
    private String mUrl, mPath;
    private File mFile;
    /**
     * Holds only the GET transfer so onDestroy can cancel it; the HEAD probe is not kept, so its
     * callback returns early instead once no activity is attached.
     */
    private Future mDownloadPdfTask = null;

    public static PdfFragment newInstance(JSONObject content, final AppFragment appFragment) {
        PdfFragment f = new PdfFragment();
        f.configure(content, appFragment);
        return f;
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View rootView = inflater.inflate(R.layout.fragment_pdf, container, false);

        mPdfView = (PDFView) rootView.findViewById(R.id.pdfview);
        mProgressBar = (ProgressBar) rootView.findViewById(R.id.progressBarPdf);
        mTextViewProgress = (TextView) rootView.findViewById(R.id.textViewProgress);

        // configurar la barra de progreso del PDF
        mProgressBar.setProgress(0);
        // Stays indeterminate until the progress handler receives a total size.
        mProgressBar.setIndeterminate(true);
        mTextViewProgress.setText("");

        getAppFragment().getApp().getTheme().configurePdf(rootView, mTextViewProgress, mPdfView.getRootView());

        // Without this, onCreateOptionsMenu is not called and the open-externally action never
        // appears.
        setHasOptionsMenu(true);

        return rootView;
    }

    @Override
    public void onViewCreated(View view, Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);

        // comprobar el permiso de escritura
        if (checkWritePermission()) {
            downloadPDF();
        } else {
            // checkWritePermission returns true below M, so this branch is reached only on M or
            // later; the check still guards the M-only calls below.
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
                if (shouldShowRequestPermissionRationale(Manifest.permission.WRITE_EXTERNAL_STORAGE)) {
                    // When the user has already refused once, the result handler is called
                    // directly with a denied result, so the error dialog shows without another
                    // system prompt; request code 1 matches the one passed to requestPermissions.
                    onRequestPermissionsResult(1, new String[]{Manifest.permission.WRITE_EXTERNAL_STORAGE}, new int[]{PackageManager.PERMISSION_DENIED});
                } else {
                    requestPermissions(new String[]{Manifest.permission.WRITE_EXTERNAL_STORAGE}, 1);
                }
            }
        }
    }

    @Override
    public void onRequestPermissionsResult(int requestCode, @NonNull String[] permissions, @NonNull int[] grantResults) {
        super.onRequestPermissionsResult(requestCode, permissions, grantResults);

        // An empty result array, as when the request is interrupted, is treated like a denial.
        if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
            downloadPDF();
        } else {
            new AlertDialog.Builder(getActivity())
              .setMessage(getString(R.string.dialog_error_pdf_permission))
                .setPositiveButton(android.R.string.ok, (dialog, which) -> {
                    dialog.dismiss();
                    // The dialog can outlast the fragment's activity, hence the null check before
                    // going back.
                    if (getActivity() != null) {
                        getActivity().onBackPressed();
                    }
                  })
                .setCancelable(false)
                .show();
        }
    }

    @Override
    public void onCreateOptionsMenu(Menu menu, MenuInflater inflater) {
        // The item id here is the one onOptionsItemSelected matches to hand mUrl to an external
        // viewer.
        menu.add(Menu.NONE, R.id.action_link_open, Menu.NONE, getText(R.string.link_open))
          .setIcon(R.drawable.ic_menu_open_external)
          .setShowAsAction(MenuItem.SHOW_AS_ACTION_IF_ROOM);
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        boolean handled;

        if (item.getItemId() == R.id.action_link_open) {
            // mUrl is set only by downloadPDF, so the address is the same one the download uses.
            Intent intent = new Intent(Intent.ACTION_VIEW, Uri.parse(mUrl));
            startActivity(intent);
            handled = true;
        }
        else {
            handled = super.onOptionsItemSelected(item);
        }

        return handled;
    }

    @Override
    public Boolean createNavigableFragment() {
        return true;
    }

    @Override
    public void startPendingIntent(Activity activity) { }

    @Override
    public void onDestroy() {
        super.onDestroy();
        if (mDownloadPdfTask != null && ! mDownloadPdfTask.isDone())
            mDownloadPdfTask.cancel();
    }

    /**
     * Example: with externalPdf false and pdf "guide", mUrl is SERVER_APP_URL +
     * "resource/pdf/guide" and mPath is the Download folder plus "guide.pdf"; with externalPdf
     * true, pdf is used as the full address.
     */
    private void downloadPDF() {
        // cargar/descargar el PDF
        mUrl = getData().optBoolean("externalPdf")?
            getData().optString("pdf"):
            Server.SERVER_APP_URL + "resource/pdf/" + getData().optString("pdf");

        String downloadFolder = Environment.getExternalStorageDirectory().getPath() + "/Download/";
        mPath = downloadFolder + getPdfName() + ".pdf";

        // The file name comes from content data, so a name such as "../other" resolves outside
        // Download and is refused before anything is read, deleted or written.
        if (!isInsideFolder(new File(mPath), new File(downloadFolder))) {
            new AlertDialog.Builder(getActivity())
                    .setTitle(R.string.dialog_error_title)
                    .setMessage(R.string.dialog_error_pdf)
                    .setPositiveButton(android.R.string.ok, (dialog, which) -> {
                        dialog.dismiss();
                        if (getActivity() != null) {
                            getActivity().onBackPressed();
                        }
                    })
                    .setCancelable(false)
                    .show();
            return;
        }

        mFile = new File(mPath);

        Boolean download = true;

        if (mFile.exists()) {
            // A zero-length or unreadable leftover is deleted and downloaded again rather than
            // shown.
            if (mFile.length() > 0 && mFile.canRead()) {
                download = false;
                loadPDF();
            } else {
                deleteFile();
            }
        }

        if (download) {
            // The HEAD probe checks the content type before any body is fetched; a null result
            // means the request failed.
            Ion.with(getActivity())
                    .load("HEAD", mUrl)
                    .asString()
                    .withResponse()
                    .setCallback((e, result) -> {
                        // Nothing is left to show once the user has left this screen.
                        if (getActivity() == null) {
                            return;
                        }

                        // si se encontro el pdf
                        if (result != null) {
                            // A type such as "application/pdf" passes the contains("pdf") check
                            // below.
                            String contentType = result.getHeaders().getHeaders().get("content-type");

                            // si el enlace es un pdf, descargar
                            if (contentType != null && contentType.contains("pdf")) {
                                mDownloadPdfTask = Ion.with(getActivity())
                                        .load("GET", mUrl)
                                        .progressHandler((downloaded, total) -> {
                                            mProgressBar.setIndeterminate(false);
                                            // The cast binds to total before the division, so
                                            // sizes are in KB. Example: total 3,145,728 and
                                            // downloaded 1,572,864 give max 3072 and progress
                                            // 1536, and the text reads 1.50 Mb / 3.00 Mb.
                                            mProgressBar.setMax((int) total / 1024);
                                            mProgressBar.setProgress((int) downloaded / 1024);
                                            mTextViewProgress.setText(String.format("%.2f Mb / %.2f Mb", downloaded / 1024 / 1024.0f, total / 1024 / 1024.0f));
                                        })
                                        .write(new File(mPath))
                                        .setCallback((error, object) -> {
                                            // si archivo se descargo con exito, cargar el PDF
                                            if (error == null) {
                                                // object is the file the transfer wrote to mPath.
                                                mFile = object;
                                                loadPDF();
                                            } else {
                                                // The partial file has to go; otherwise a later
                                                // visit would find it with a nonzero length and show
                                                // it as cached.
                                                deleteFile();
                                                // A transfer cancelled on leaving this screen is not reported.
                                                if (!(error instanceof CancellationException)) {
                                                    new AlertDialog.Builder(getActivity())
                                                            .setTitle(R.string.dialog_error_title)
                                                            .setMessage(R.string.dialog_error_loading)
                                                            .setPositiveButton(android.R.string.ok, (dialog, which) -> {
                                                                dialog.dismiss();
                                                                getActivity().onBackPressed();
                                                            })
                                                            .setCancelable(false)
                                                            .show();
                                                }
                                            }
                                        });
                            } else {
                                new AlertDialog.Builder(getActivity())
                                        .setTitle(R.string.dialog_error_title)
                                        .setMessage(R.string.dialog_error_pdf)
                                        .setPositiveButton(android.R.string.ok, (dialog, which) -> {
                                            dialog.dismiss();
                                            getActivity().onBackPressed();
                                        })
                                        .setCancelable(false)
                                        .show();
                            }
                        } else {
                            new AlertDialog.Builder(getActivity())
                                    .setTitle(R.string.dialog_error_title)
                                    .setMessage(R.string.dialog_error_loading)
                                    .setPositiveButton(android.R.string.ok, (dialog, which) -> {
                                        dialog.dismiss();
                                        getActivity().onBackPressed();
                                    })
                                    .setCancelable(false)
                                    .show();
                        }
                    });
        }
    }

    /**
     * Called both for a cached copy and after a finished download, so mFile must point at the file
     * on disk.
     */
    private void loadPDF() {
        // ocultar los indicadores de descarga
        mProgressBar.setVisibility(View.GONE);
        mTextViewProgress.setVisibility(View.GONE);

        //mostrar el pdf
        try {
            mPdfView
                .fromFile(mFile)
                .showMinimap(false)
                .enableSwipe(true)
                .load();
        } catch (Exception e) {
            // A file the viewer rejects is removed so the next visit downloads it again.
            deleteFile();
        }
    }

    /**
     * Canonical paths resolve ".." and links before comparing, and the appended separator keeps a
     * sibling such as "Download2" from counting as inside "Download".
     */
    private boolean isInsideFolder(File file, File folder) {
        try {
            String base = folder.getCanonicalPath() + File.separator;
            return file.getCanonicalPath().startsWith(base);
        } catch (IOException e) {
            // A path that cannot be resolved counts as outside.
            return false;
        }
    }

    private void deleteFile() {
        if (mFile != null && mFile.exists()) {
            mFile.delete();
        }
    }

    /**
     * An external address becomes its String.hashCode in decimal, possibly negative such as
     * "-123"; the same address always maps to the same file, so the cached copy is found again.
     */
    private String getPdfName() {
        // pdf externo: hash de la direccion; pdf local: nombre del recurso
        return getData().optBoolean("externalPdf") ?
                String.valueOf(getData().optString("pdf").hashCode()) :
                getData().optString("pdf");
    }

    /**
     * Below M the permission is granted at install, so no runtime check is made.
     */
    private boolean checkWritePermission() {
        return Build.VERSION.SDK_INT < Build.VERSION_CODES.M ||
                getActivity().checkSelfPermission(Manifest.permission.WRITE_EXTERNAL_STORAGE) == PackageManager.PERMISSION_GRANTED;
    }
}
