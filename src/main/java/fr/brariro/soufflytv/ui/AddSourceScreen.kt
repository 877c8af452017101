/*
 * The AddSourceScreen composable shows a form for creating or editing a source of one of three
 * kinds: an M3U link or file, an Xtream server, or a Stalker portal. Each field is remembered
 * Compose state, seeded from the edited source. On every recomposition the current field values
 * are turned into a candidate Source, or into null while a required field is missing. That
 * candidate enables the test and save buttons, and a LaunchedEffect keyed on it clears a finished
 * test result whenever it changes. File import and connection tests run in coroutines of the
 * screen's scope and report back through shared MutableState holders.
 */
package fr.brariro.soufflytv.ui

import androidx.compose.foundation.background
import androidx.compose.foundation.border
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.layout.widthIn
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.foundation.text.KeyboardOptions
import androidx.compose.foundation.verticalScroll
import androidx.compose.material3.Button
import androidx.compose.material3.CheckboxDefaults
import androidx.compose.material3.Checkbox
import androidx.compose.material3.CircularProgressIndicator
import androidx.compose.material3.Icon
import androidx.compose.material3.OutlinedButton
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberCoroutineScope
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.input.KeyboardType
import androidx.compose.ui.text.style.TextOverflow
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import fr.brariro.soufflytv.AppState
import fr.brariro.soufflytv.data.hostOf
import fr.brariro.soufflytv.data.isValidMac
import fr.brariro.soufflytv.data.newId
import fr.brariro.soufflytv.data.normalizeMac
import fr.brariro.soufflytv.data.parseXtreamUrl
import fr.brariro.soufflytv.model.Source
import fr.brariro.soufflytv.platform.rememberFilePicker
import fr.brariro.soufflytv.ui.theme.Cm
import kotlinx.coroutines.launch

/**
 * A null source means a new entry; a non-null one pre-fills the form and keeps its id. The
 * remember calls below have no keys, so a later change of this parameter does not reset fields
 * that are already in composition.
 */
@Composable
fun AddSourceScreen(state: AppState, source: Source?) {
    // Each cast is non-null only when the edited source has that subtype. For a new source all
    // three are null, so every field below starts from its empty default.
    val m3u = source as? Source.M3u
    val xtream = source as? Source.Xtream
    val stalker = source as? Source.Stalker

    // Coroutines launched from click and picker callbacks run in this scope, which Compose cancels
    // when the screen leaves composition.
    val scope = rememberCoroutineScope()
    // Identifiant stable entre les recompositions : celui de la source éditée, sinon un nouveau.
    val sourceId = remember { source?.id ?: newId() }

    // The starting kind follows the edited source's subtype; anything else, including a new
    // source, starts as M3U.
    var kind by remember {
        mutableStateOf(
            when {
                xtream != null -> Kind.XTREAM
                stalker != null -> Kind.STALKER
                else -> Kind.M3U
            },
        )
    }
    // The holder is kept next to the delegated var so it can be handed to importPickedFile
    // together with the file, file-name and picking holders.
    val nameState = remember { mutableStateOf(source?.name ?: "") }
    var name by nameState

    // --- M3U ---
    var m3uUseFile by remember { mutableStateOf(m3u?.localFile != null) }
    var m3uUrl by remember { mutableStateOf(m3u?.url ?: "") }
    var m3uUserAgent by remember { mutableStateOf(m3u?.userAgent ?: "") }
    var m3uEpgUrl by remember { mutableStateOf(m3u?.epgUrl ?: "") }
    // Both file holders start from the edited M3U source, so editing a file playlist shows its
    // current file without picking again.
    val m3uFileState = remember { mutableStateOf(m3u?.localFile) }
    var m3uFile by m3uFileState
    val m3uFileNameState = remember { mutableStateOf(m3u?.localFileName) }
    var m3uFileName by m3uFileNameState
    // This is set to true when Choose is tapped, and back to false when the picker yields null or
    // cannot open. While it is true the file row shows a spinner instead of the button.
    val pickingFileState = remember { mutableStateOf(false) }
    var pickingFile by pickingFileState

    // --- Xtream ---
    var xtreamServer by remember { mutableStateOf(xtream?.server ?: "") }
    var xtreamUser by remember { mutableStateOf(xtream?.username ?: "") }
    var xtreamPassword by remember { mutableStateOf(xtream?.password ?: "") }

    // --- Stalker ---
    var stalkerPortal by remember { mutableStateOf(stalker?.portal ?: "") }
    var stalkerMac by remember { mutableStateOf(stalker?.mac ?: "") }
    // The advanced section starts open when the edited portal has a serial number, device ID or
    // signature. deviceId2 is not checked, so a source with only deviceId2 starts collapsed.
    var showAdvanced by remember {
        mutableStateOf(stalker?.let { it.serialNumber != null || it.deviceId != null || it.signature != null } ?: false)
    }
    // The four advanced values are read into the candidate even while the section is hidden, so
    // collapsing it does not drop them.
    var serialNumber by remember { mutableStateOf(stalker?.serialNumber ?: "") }
    var deviceId by remember { mutableStateOf(stalker?.deviceId ?: "") }
    var deviceId2 by remember { mutableStateOf(stalker?.deviceId2 ?: "") }
    var signature by remember { mutableStateOf(stalker?.signature ?: "") }

    // A null result shows nothing. The holder is passed to runSourceTest and importPickedFile, and
    // the save and test buttons read it.
    val testState = remember { mutableStateOf<TestResult?>(null) }
    var test by testState

    // The callback gets null when nothing was picked; that case only clears the picking flag and
    // leaves the current file and name untouched.
    val picker =
        rememberFilePicker(title = "Choisir une playlist M3U") { picked ->
            if (picked == null) {
                pickingFile = false
                return@rememberFilePicker
            }
            // The chosen file is copied under sourceId, which stays stable across recompositions.
            // On failure the earlier file and name stay unchanged, and the Choose button comes back.
            scope.launch { importPickedFile(picked, sourceId, testState, m3uFileState, m3uFileNameState, nameState, pickingFileState) }
        }

    // Source valide construite à partir du formulaire courant (ou null si incomplet).
    val sourceValue: Source? =
        when (kind) {
            // The Link or File toggle alone decides which input counts. For example, with File
            // selected and no file picked, the result is null even if a URL was typed earlier.
            Kind.M3U ->
                when {
                    // The name falls back to the picked file's name, then to "Playlist". url is
                    // stored as an empty string because the content comes from localFile.
                    m3uUseFile && m3uFile != null ->
                        Source.M3u(
                            id = sourceId,
                            name = name.ifBlank { m3uFileName ?: "Playlist" },
                            url = "",
                            userAgent = m3uUserAgent.trim().ifBlank { null },
                            epgUrl = m3uEpgUrl.trim().ifBlank { null },
                            localFile = m3uFile,
                            localFileName = m3uFileName,
                        )
                    // Blankness is checked on the raw text and the trimmed copy is stored. The
                    // fallback name is computed by hostOf from the untrimmed URL.
                    !m3uUseFile && m3uUrl.isNotBlank() ->
                        Source.M3u(
                            id = sourceId,
                            name = name.ifBlank { hostOf(m3uUrl) },
                            url = m3uUrl.trim(),
                            userAgent = m3uUserAgent.trim().ifBlank { null },
                            epgUrl = m3uEpgUrl.trim().ifBlank { null },
                        )
                    else -> null
                }
            // All three fields are required. The server and username are trimmed but the password
            // is kept exactly as typed, so leading or trailing spaces in it are preserved.
            Kind.XTREAM ->
                if (xtreamServer.isNotBlank() && xtreamUser.isNotBlank() && xtreamPassword.isNotBlank()) {
                    Source.Xtream(
                        id = sourceId,
                        name = name.ifBlank { hostOf(xtreamServer) },
                        server = xtreamServer.trim(),
                        username = xtreamUser.trim(),
                        password = xtreamPassword,
                    )
                } else {
                    null
                }
            // A blank or malformed MAC yields null. The stored MAC goes through normalizeMac, and
            // blank optional fields become null instead of empty strings.
            Kind.STALKER ->
                if (stalkerPortal.isNotBlank() && isValidMac(stalkerMac)) {
                    Source.Stalker(
                        id = sourceId,
                        name = name.ifBlank { hostOf(stalkerPortal) },
                        portal = stalkerPortal.trim(),
                        mac = normalizeMac(stalkerMac),
                        serialNumber = serialNumber.trim().ifBlank { null },
                        deviceId = deviceId.trim().ifBlank { null },
                        deviceId2 = deviceId2.trim().ifBlank { null },
                        signature = signature.trim().ifBlank { null },
                    )
                } else {
                    null
                }
        }

    // Changer la source construite vide le résultat du test, sauf pendant un test en cours.
    LaunchedEffect(sourceValue) {
        // LaunchedEffect restarts when sourceValue is not equal to its previous value, so any edit
        // that changes the candidate drops an Ok or Failed message. A running test is left alone
        // so its outcome can still appear. The file explorer error does not change the candidate,
        // so it stays visible.
        if (test !is TestResult.Running) test = null
    }

    Column(Modifier.fillMaxSize()) {
        // The title depends only on whether a source was passed in; going back is left to
        // state.back().
        TopBar(
            title = if (source == null) "Nouvelle source" else "Modifier la source",
            onBack = { state.back() },
        )
        // The outer column fills the screen and scrolls, so long Stalker forms remain reachable.
        Column(
            modifier =
                Modifier
                    .fillMaxSize()
                    .verticalScroll(rememberScrollState())
                    .padding(16.dp),
            horizontalAlignment = Alignment.CenterHorizontally,
        ) {
            // The width cap keeps the form narrow on wide screens, while fillMaxWidth lets it use
            // the whole width below 580 dp.
            Column(
                modifier = Modifier.widthIn(max = 580.dp).fillMaxWidth(),
                verticalArrangement = Arrangement.spacedBy(14.dp),
            ) {
                // Le type ne se change pas à l'édition.
                if (source == null) {
                    // Kind selection is offered only for new sources. Switching kind keeps the
                    // other kinds' fields in state, so switching back restores what was typed.
                    SectionLabel("TYPE DE SOURCE")
                    Row(horizontalArrangement = Arrangement.spacedBy(8.dp)) {
                        // Each Kind entry gets one card of equal weight, so the row splits evenly
                        // whatever the number of entries.
                        Kind.entries.forEach { k ->
                            KindCard(
                                kind = k,
                                selected = kind == k,
                                modifier = Modifier.weight(1f),
                                onClick = { kind = k },
                            )
                        }
                    }
                }

                // A blank name is allowed; each kind's branch above supplies its own fallback
                // name.
                Field(
                    label = "Nom (facultatif)",
                    value = name,
                    onValueChange = { name = it },
                    placeholder = "Ma source",
                    keyboardType = KeyboardType.Text,
                )

                // Only the fields of the selected kind are shown, but all kinds' values stay
                // remembered.
                when (kind) {
                    Kind.M3U -> {
                        Row(horizontalArrangement = Arrangement.spacedBy(8.dp)) {
                            // The pills only flip the mode flag and clear neither the URL nor the
                            // picked file.
                            Pill(label = "Lien", selected = !m3uUseFile, onClick = { m3uUseFile = false })
                            Pill(label = "Fichier", selected = m3uUseFile, onClick = { m3uUseFile = true })
                        }
                        // The file row shows the chosen name, or a muted placeholder, followed by
                        // a spinner or the Choose/Change button.
                        if (m3uUseFile) {
                            Row(
                                modifier =
                                    Modifier
                                        .fillMaxWidth()
                                        .border(1.dp, Cm.outline, RoundedCornerShape(12.dp))
                                        .padding(12.dp),
                                verticalAlignment = Alignment.CenterVertically,
                            ) {
                                Icon(AppIcons.file, contentDescription = null, tint = Cm.cyan)
                                Spacer(Modifier.width(10.dp))
                                // The name is ellipsized to one line so a long file name cannot
                                // push the button off the row.
                                Text(
                                    text = m3uFileName ?: "Aucun fichier choisi",
                                    modifier = Modifier.weight(1f),
                                    maxLines = 1,
                                    overflow = TextOverflow.Ellipsis,
                                    color = if (m3uFileName != null) Cm.text else Cm.textMuted,
                                )
                                // The spinner replaces the button while picking, which prevents
                                // opening a second picker.
                                if (pickingFile) {
                                    CircularProgressIndicator(
                                        modifier = Modifier.size(18.dp),
                                        strokeWidth = 2.dp,
                                        color = Cm.cyan,
                                    )
                                } else {
                                    // The flag is set before picker() is called. A false return
                                    // means no picker could be opened, so the flag is reset and a
                                    // Failed message points to the link mode instead.
                                    TextButton(
                                        onClick = {
                                            pickingFile = true
                                            if (!picker()) {
                                                pickingFile = false
                                                test =
                                                    TestResult.Failed(
                                                        "Pas d'explorateur de fichiers sur cet appareil : utilise plutôt un lien vers la playlist",
                                                    )
                                            }
                                        },
                                    ) { Text(if (m3uFileName == null) "Choisir" else "Changer") }
                                }
                            }
                        } else {
                            // The URL field uses the Uri keyboard, which is also Field's default.
                            Field(
                                label = "URL de la playlist",
                                value = m3uUrl,
                                onValueChange = { m3uUrl = it },
                                keyboardType = KeyboardType.Uri,
                                placeholder = "http://exemple.com/playlist.m3u",
                            )
                        }
                        // When this is left blank the candidate stores null for epgUrl.
                        Field(
                            label = "Guide TV XMLTV (facultatif)",
                            value = m3uEpgUrl,
                            onValueChange = { m3uEpgUrl = it },
                            placeholder = "http://exemple.com/guide.xml.gz",
                            supportingText = "Sinon, celui annoncé par la playlist (url-tvg) est utilisé",
                        )
                        // A blank user agent is stored as null, not as an empty header value.
                        Field(
                            label = "User-Agent (facultatif)",
                            value = m3uUserAgent,
                            onValueChange = { m3uUserAgent = it },
                            placeholder = "Laisser vide pour la valeur par défaut",
                            keyboardType = KeyboardType.Text,
                        )
                    }
                    Kind.XTREAM -> {
                        // When parseXtreamUrl recognizes the pasted text, its three parts replace
                        // the server, username and password, overwriting anything already typed
                        // there. Otherwise the text goes into the server field as is.
                        Field(
                            label = "Serveur",
                            value = xtreamServer,
                            onValueChange = { value ->
                                // Un lien get.php complet collé renseigne serveur, identifiant
                                // et mot de passe d'un coup.
                                val parsed = parseXtreamUrl(value)
                                if (parsed != null) {
                                    xtreamServer = parsed.first
                                    xtreamUser = parsed.second
                                    xtreamPassword = parsed.third
                                } else {
                                    xtreamServer = value
                                }
                            },
                            placeholder = "http://exemple.com:8080",
                            supportingText = "Astuce : tu peux coller directement un lien get.php complet",
                        )
                        // A blank username keeps the candidate null and disables both buttons.
                        Field(
                            label = "Identifiant",
                            value = xtreamUser,
                            onValueChange = { xtreamUser = it },
                            keyboardType = KeyboardType.Text,
                        )
                        // The password field gets a show-password checkbox from Field.
                        Field(
                            label = "Mot de passe",
                            value = xtreamPassword,
                            onValueChange = { xtreamPassword = it },
                            isPassword = true,
                        )
                    }
                    Kind.STALKER -> {
                        // The portal URL is trimmed when stored, and the candidate requires it to
                        // be non-blank.
                        Field(
                            label = "URL du portail",
                            value = stalkerPortal,
                            onValueChange = { stalkerPortal = it },
                            placeholder = "http://exemple.com:8080/c/",
                        )
                        // The error state is shown only once something is typed, so an empty field
                        // shows the help text instead. An empty MAC still fails isValidMac and
                        // keeps the candidate null.
                        val macInvalid = stalkerMac.isNotBlank() && !isValidMac(stalkerMac)
                        Field(
                            label = "Adresse MAC",
                            value = stalkerMac,
                            onValueChange = { stalkerMac = it },
                            supportingText =
                                if (macInvalid) {
                                    "Format attendu : 00:1A:79:XX:XX:XX"
                                } else {
                                    "L'adresse MAC enregistrée chez ton fournisseur"
                                },
                            isError = macInvalid,
                            placeholder = "00:1A:79:00:00:00",
                            keyboardType = KeyboardType.Text,
                        )
                        // This only toggles visibility; the advanced values are kept either way.
                        TextButton(onClick = { showAdvanced = !showAdvanced }) {
                            Text(
                                if (showAdvanced) {
                                    "Masquer les options avancées"
                                } else {
                                    "Options avancées (numéro de série, device ID)"
                                },
                            )
                        }
                        if (showAdvanced) {
                            // These four fields are optional and blank entries become null in the
                            // candidate.
                            Field(
                                label = "Numéro de série (SN)",
                                value = serialNumber,
                                onValueChange = { serialNumber = it },
                                keyboardType = KeyboardType.Text,
                            )
                            Field(
                                label = "Device ID",
                                value = deviceId,
                                onValueChange = { deviceId = it },
                                keyboardType = KeyboardType.Text,
                            )
                            Field(
                                label = "Device ID 2",
                                value = deviceId2,
                                onValueChange = { deviceId2 = it },
                                keyboardType = KeyboardType.Text,
                            )
                            Field(
                                label = "Signature",
                                value = signature,
                                onValueChange = { signature = it },
                                keyboardType = KeyboardType.Text,
                            )
                        }
                    }
                }

                // The result is read into a local so the smart cast to Ok or Failed can reach its
                // message.
                when (val result = test) {
                    TestResult.Running ->
                        Row(verticalAlignment = Alignment.CenterVertically) {
                            CircularProgressIndicator(
                                modifier = Modifier.size(16.dp),
                                strokeWidth = 2.dp,
                                color = Cm.cyan,
                            )
                            Spacer(Modifier.width(10.dp))
                            Text(text = "Test en cours…", color = Cm.textMuted, fontSize = 14.sp)
                        }
                    is TestResult.Ok -> Text(result.message, color = Cm.success, fontSize = 14.sp)
                    is TestResult.Failed -> Text(result.message, color = Cm.error, fontSize = 14.sp)
                    null -> Unit
                }

                Row(
                    horizontalArrangement = Arrangement.spacedBy(12.dp),
                    modifier = Modifier.padding(top = 4.dp),
                ) {
                    // This button is disabled while a test is running, so only one test is started
                    // at a time. The elvis return guards against a null candidate even though the
                    // button should be disabled then.
                    OutlinedButton(
                        enabled = sourceValue != null && test !is TestResult.Running,
                        onClick = {
                            val source = sourceValue ?: return@OutlinedButton
                            scope.launch {
                                runSourceTest(state, source, testState)
                            }
                        },
                    ) { Text("Tester la connexion") }
                    // Saving neither requires a successful test nor waits for a running one; it
                    // only needs a non-null candidate.
                    Button(
                        enabled = sourceValue != null,
                        onClick = { sourceValue?.let { state.saveSource(it) } },
                        modifier = Modifier.weight(1f),
                    ) { Text("Enregistrer") }
                }

                // Rappel juridique discret, en bas du formulaire.
                Spacer(Modifier.height(4.dp))
                // This notice always shows at the bottom, whatever the kind and test state.
                Text(
                    text =
                        "SoufflyTV est un simple lecteur : il ne fournit aucune chaîne. " +
                            "N'utilise que des sources auxquelles tu as légalement accès. " +
                            "Les identifiants restent sur cet appareil (chiffrés sur Android).",
                    color = Cm.textMuted,
                    fontSize = 12.sp,
                )
            }
        }
    }
}

/** Carte de choix du type de source. */
@Composable
private fun KindCard(
    kind: Kind,
    selected: Boolean,
    modifier: Modifier,
    onClick: () -> Unit,
) {
    // The same shape is given to the border, the background and tvClickable, so their outlines
    // match.
    val shape = RoundedCornerShape(12.dp)
    Column(
        modifier =
            modifier
                .border(1.dp, if (selected) Cm.cyan else Cm.outline, shape)
                .background(Cm.surface, shape)
                .tvClickable(selected, shape, onClick = onClick)
                .padding(horizontal = 12.dp, vertical = 12.dp),
    ) {
        // The title is colored differently when selected, in addition to the border.
        Text(
            text = kind.title,
            color = if (selected) Cm.cyan else Cm.text,
            fontSize = 14.sp,
            fontWeight = FontWeight.SemiBold,
            maxLines = 1,
        )
        // The hint may wrap to two lines; the title stays on one.
        Text(text = kind.hint, color = Cm.textMuted, fontSize = 11.sp, maxLines = 2)
    }
}

/**
 * Champ texte du formulaire source ; pour un mot de passe, une case permet d'afficher la saisie.
 */
@Composable
private fun Field(
    label: String,
    value: String,
    onValueChange: (String) -> Unit,
    supportingText: String? = null,
    isError: Boolean = false,
    placeholder: String = "",
    keyboardType: KeyboardType = KeyboardType.Uri,
    isPassword: Boolean = false,
) {
    // Each Field call keeps its own remembered flag, so every password field starts masked and
    // toggles independently.
    var visible by remember { mutableStateOf(false) }

    Column {
        // Autocorrect is always off. While a password is hidden, the keyboard type is forced to
        // Password and input is masked; once shown, the caller's keyboardType applies, which is
        // Uri for the password field since it passes none.
        RemoteTextField(
            value = value,
            onValueChange = onValueChange,
            modifier = Modifier.fillMaxWidth(),
            label = label,
            placeholder = placeholder,
            keyboardOptions =
                KeyboardOptions(
                    autoCorrectEnabled = false,
                    keyboardType = if (isPassword && !visible) KeyboardType.Password else keyboardType,
                ),
            isPassword = isPassword && !visible,
            isError = isError,
            supportingText = supportingText,
        )
        // The whole row is clickable and flips the flag. The Checkbox gets a null onCheckedChange,
        // so it only displays the state and the row handles the click.
        if (isPassword) {
            Row(
                verticalAlignment = Alignment.CenterVertically,
                modifier =
                    Modifier.padding(top = 4.dp)
                        .tvClickable { visible = !visible }
                        .padding(end = 12.dp),
            ) {
                Checkbox(
                    checked = visible,
                    onCheckedChange = null,
                    colors = CheckboxDefaults.colors(checkedColor = Cm.cyan, checkmarkColor = Cm.onCyan),
                )
                Text("Afficher le mot de passe", color = Cm.text, fontSize = 14.sp)
            }
        }
    }
}
