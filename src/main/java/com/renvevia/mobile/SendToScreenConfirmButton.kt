/*
 * A Compose button that sends either a picked file or trimmed text to a screen for the chosen
 * number of minutes. On click it sets the shared sending flag, runs the work through session.run
 * with scope and done, and clears the flag in a finally block whatever the outcome. With localSend
 * supplied, it hands every value straight to that function. Otherwise it uploads the file, shrunk
 * when UploadPrep.shrink returns a result, or creates an announcement, then passes the new asset
 * id to publish.
 */
package com.renvevia.mobile

import android.content.Context
import android.net.Uri
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.remember
import androidx.compose.ui.res.stringResource
import com.renvevia.shared.ApiException
import kotlinx.coroutines.CoroutineScope

class SendToScreenConfirmButton(
    private val session: Session,
    private val scope: CoroutineScope,
    private val done: String,
    private val localSend: (suspend (text: String?, bg: String, language: String, file: Uri?, minutes: Int) -> Unit)?,
    private val prefs: LanguagePrefs,
    private val onSent: () -> Unit,
    private val onDismiss: () -> Unit,
    private val ctx: Context,
    private val publish: suspend (assetId: String, minutes: Int) -> Unit,
    private val sendingState: MutableState<Boolean>,
    private val fileState: MutableState<Uri?>,
    private val textState: MutableState<String>,
    private val languageState: MutableState<String>,
    private val colorState: MutableState<String>,
    private val minutesState: MutableState<Int>,
) : @Composable () -> Unit {
    @Composable
    override fun invoke() {
            // The click lambda is rebuilt only when a key changes; the MutableState holders are
            // not keys, but their values are read at click time, so the latest input is used.
            TextButton(onClick = remember(session, scope, done, localSend, prefs, onSent, onDismiss, ctx, publish) { {
                sendingState.value = true
                session.run(scope, done) {
                    try {
                        val file = fileState.value
                        if (localSend != null) {
                            // The language preference is stored only for text sends; file sends
                            // skip it.
                            if (file == null) prefs.remember(languageState.value)
                            // Text becomes null whenever a file is present, so only one of text or
                            // file carries content.
                            localSend(
                                if (file != null) null else textState.value.trim(),
                                colorState.value,
                                languageState.value,
                                file,
                                minutesState.value,
                            )
                        } else {
                            val asset = if (file != null) {
                                val (remoteName, origMime) = describe(ctx, file)
                                // An unknown size is passed on as 0L.
                                val size = sizeOf(ctx, file) ?: 0L
                                val shrunk = UploadPrep.shrink(ctx, session.store, file, origMime, size, ctx.cacheDir)
                                try {
                                    if (shrunk != null) {
                                        // Keeps the base name but takes the shrunk file's
                                        // extension, so "photo.heic" shrunk to a jpg file becomes
                                        // "photo.jpg"; a name with no dot is kept whole.
                                        val name = remoteName.substringBeforeLast('.') + "." + shrunk.file.extension
                                        session.api.uploadMedia(
                                            session.token, name, shrunk.mime,
                                            remoteName.substringBeforeLast('.'),
                                            adhoc = true,
                                        ) { shrunk.file.inputStream() }
                                    } else {
                                        val t = remoteName.substringBeforeLast('.')
                                        session.api.uploadMedia(
                                            session.token, remoteName, origMime, t,
                                            adhoc = true,
                                        ) { ctx.contentResolver.openInputStream(file) ?: throw ApiException(-1, "Could not read $remoteName") }
                                    }
                                } finally {
                                    // The temporary shrunk file is deleted whether the upload
                                    // succeeds or throws.
                                    shrunk?.file?.delete()
                                }
                            } else {
                                prefs.remember(languageState.value)
                                session.api.createAnnouncement(
                                    session.token, textState.value.trim(), colorState.value, languageState.value,
                                    adhoc = true,
                                )
                            }
                            // Both branches yield an asset whose id is published, which happens
                            // only on the remote path.
                            publish(asset.id, minutesState.value)
                        }
                        // onSent and onDismiss run only if nothing above threw.
                        onSent()
                        onDismiss()
                    } finally {
                        sendingState.value = false
                    }
                }
            } }, enabled = !sendingState.value && (fileState.value != null || textState.value.isNotBlank())) {
                Text(stringResource(if (sendingState.value) R.string.send_sending else R.string.send_now))
            }
    }
}
