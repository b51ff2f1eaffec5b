/*
 * Builds the Accounts screen as two equal panels, one for saved IPTV accounts and one for the
 * Media Server sign-in, both reading and driving a shared BelvaLinDesktopState. Clicks launch
 * suspending account calls on a scope passed in from outside. A single edit mode, shared by both
 * panels, decides which of them shows its sign-in form. Other providers connect with address, user
 * name and password. Plex goes through a chain instead: create a link PIN, poll until plex.tv
 * returns an account token, discover that account's servers, then connect the one the user picks,
 * with each step reporting through MutableState holders for busy, status and error text.
 */
package uk.co.belvalin.desktop.ui.screens

import androidx.compose.foundation.background
import androidx.compose.foundation.border
import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.ColumnScope
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.foundation.text.BasicTextField
import androidx.compose.foundation.verticalScroll
import androidx.compose.material3.CircularProgressIndicator
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.graphics.SolidColor
import androidx.compose.ui.text.TextStyle
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.input.PasswordVisualTransformation
import androidx.compose.ui.text.input.VisualTransformation
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.delay
import kotlinx.coroutines.launch
import uk.co.belvalin.desktop.core.BelvaLinDesktopState
import uk.co.belvalin.desktop.core.MediaSourceType
import uk.co.belvalin.desktop.data.mediaserver.MediaServerProviderType
import uk.co.belvalin.desktop.data.mediaserver.PlexAuthClient
import uk.co.belvalin.desktop.data.mediaserver.PlexLinkPin
import uk.co.belvalin.desktop.data.mediaserver.PlexServerOption
import uk.co.belvalin.desktop.data.mediaserver.WindowsMediaServerCredentialStore
import uk.co.belvalin.desktop.ui.components.BelvaLinContentStateKind
import uk.co.belvalin.desktop.ui.components.BelvaLinContentStateMessage
import uk.co.belvalin.desktop.ui.theme.BelvaLinColors
import uk.co.belvalin.desktop.ui.theme.BelvaLinThemedColor

/**
 * File-private, so only declarations in this file can use these modes.
 */
private enum class AccountsEditMode {
    /**
     * A single value is shared by both panels, so opening the IPTV form sends the Media Server
     * panel back to its plain view and the reverse; NONE shows neither form.
     */
    NONE,
    IPTV,
    MEDIA_SERVER,
}

/**
 * First step of the Plex link: asks plex.tv for a link PIN. On success the PIN goes into pin,
 * which restarts the polling effect in PlexLink, and linking stays true until that effect ends. On
 * failure linking is cleared at once so the Link button is enabled again, and the status line
 * gives way to the error.
 */
private suspend fun createPlexLinkPin(
    clientIdentifier: String,
    pin: MutableState<PlexLinkPin?>,
    statusMessage: MutableState<String?>,
    linking: MutableState<Boolean>,
    errorMessage: MutableState<String?>
) {
    PlexAuthClient.createLinkPin(clientIdentifier)
        .onSuccess {
            pin.value = it
            statusMessage.value = "Waiting for Plex account link…"
        }
        .onFailure { error ->
            linking.value = false
            statusMessage.value = null
            errorMessage.value = error.message ?: "BelvaLin could not create a Plex link code."
        }
}

/**
 * Step after a token is known: fetches the servers the account can reach and fills the picker
 * state. The caller sets busy before launching this, and this function is what clears it again.
 */
internal suspend fun discoverPlexServers(
    token: String,
    clientIdentifier: String,
    serverOptions: MutableState<List<PlexServerOption>>,
    showServerPicker: MutableState<Boolean>,
    errorMessage: MutableState<String?>,
    busy: MutableState<Boolean>
) {
    PlexAuthClient.discoverServers(token, clientIdentifier)
        .onSuccess { servers ->
            serverOptions.value = servers
            // An empty result replaces any earlier list but hides the picker and shows an error
            // instead.
            showServerPicker.value = servers.isNotEmpty()
            if (servers.isEmpty()) {
                errorMessage.value = "No Plex Media Server is currently available on this account."
            }
        }
        .onFailure { error ->
            errorMessage.value = error.message ?: "BelvaLin could not discover your Plex servers."
        }
    // Runs after whichever callback fired, so busy is cleared on both success and failure.
    busy.value = false
}

/**
 * Forwards every argument unchanged to activateServer by name, so the order of parameters here
 * does not have to match that function's signature.
 */
internal suspend fun activatePlexServer(
    token: String,
    server: PlexServerOption,
    clientIdentifier: String,
    busy: MutableState<Boolean>,
    statusMessage: MutableState<String?>,
    errorMessage: MutableState<String?>,
    state: BelvaLinDesktopState,
    showServerPicker: MutableState<Boolean>,
    relinkRequested: MutableState<Boolean>
) {
    activateServer(
        clientIdentifier = clientIdentifier,
        busy = busy,
        statusMessage = statusMessage,
        errorMessage = errorMessage,
        state = state,
        showServerPicker = showServerPicker,
        relinkRequested = relinkRequested,
        token = token,
        server = server
    )
}

/**
 * IPTV accounts and the Media Server sign-in. Account work runs on [accountOperationScope], which
 * belongs to the app shell, so leaving this screen does not cancel a connect; a successful connect
 * goes on to Home.
 */
@Composable
fun AccountsScreen(
    state: BelvaLinDesktopState,
    onGoHome: () -> Unit,
    accountOperationScope: CoroutineScope,
) {
    // Remembered here, above both panels, so the two share one mode and an open form survives
    // recomposition of either panel.
    val editMode = remember { mutableStateOf(AccountsEditMode.NONE) }
    Column(Modifier.fillMaxSize().padding(24.dp)) {
        Row(verticalAlignment = Alignment.CenterVertically) {
            // Without any session there is no Home to go back to.
            if (state.iptvSession != null || state.mediaServerSession != null) {
                AccountsAction("< Home", onClick = onGoHome)
                Spacer(Modifier.width(16.dp))
            }
            Column {
                Text("Accounts", color = BelvaLinColors.textPrimary, fontSize = 19.sp, fontWeight = FontWeight.Bold)
                Text("IPTV and Media Server sign-in", color = BelvaLinColors.textMuted, fontSize = 10.sp)
            }
        }
        Spacer(Modifier.height(14.dp))
        // Each panel gets weight 1, so the two split the width left after the 18dp gap equally.
        Row(Modifier.fillMaxSize(), horizontalArrangement = Arrangement.spacedBy(18.dp)) {
            AccountsPanel("IPTV", Modifier.weight(1f)) { IptvAccounts(state, editMode, onGoHome, accountOperationScope) }
            AccountsPanel("Media Server", Modifier.weight(1f)) { MediaServerAccount(state, editMode, onGoHome, accountOperationScope) }
        }
    }
}

/**
 * The IPTV panel: connection status, content counts, one row per saved account with switch and
 * remove, then either the Add account and Disconnect row or, in IPTV edit mode, the new-account
 * form.
 */
@Composable
private fun IptvAccounts(
    state: BelvaLinDesktopState,
    editMode: MutableState<AccountsEditMode>,
    onGoHome: () -> Unit,
    scope: CoroutineScope,
) {
    // Every IPTV button below is disabled while a load runs or an account switch is pending, so no
    // second account operation can be started from these buttons while one is shown as running.
    val busy = state.iptvLoading || state.iptvSwitchingAccountId != null
    // first throws if sources has no IPTV entry, so this panel relies on the state always listing
    // one.
    val iptv = state.sources.first { it.type == MediaSourceType.IPTV }
    // When connected the source detail follows a Connected prefix; otherwise the detail is shown
    // on its own.
    AccountsStatus(iptv.connected, if (iptv.connected) "Connected • ${iptv.detail}" else iptv.detail)
    // Counts show only while a session exists, so counts left from an ended session stay hidden.
    state.iptvContentStatus?.takeIf { state.iptvSession != null }?.let { status ->
        AccountsNote("${status.liveChannelCount} channels • ${status.movieCount} movies • ${status.seriesCount} series")
    }
    if (busy) AccountsProgress(state.iptvProgress ?: "Working…")
    // Rows follow the saved order; the active one is found by comparing each id with
    // activeIptvAccountId.
    state.savedIptvAccounts.forEach { account ->
        val active = account.id == state.activeIptvAccountId
        Row(Modifier.fillMaxWidth().padding(vertical = 4.dp), verticalAlignment = Alignment.CenterVertically) {
            Column(Modifier.weight(1f)) {
                Text(state.iptvAccountLabel(account) + if (active) "  • Active" else "", color = BelvaLinColors.textPrimary, fontSize = 11.sp, fontWeight = FontWeight.SemiBold)
                Text(account.username, color = BelvaLinColors.textMuted, fontSize = 9.sp)
            }
            // The active account is offered again only while it has no session, such as after a
            // failed restore.
            if (!active || state.iptvSession == null) {
                // The row being switched reads Switching…; with no session at all every row offers
                // Connect, and otherwise the other rows offer Switch.
                val label = if (state.iptvSwitchingAccountId == account.id) "Switching…" else if (state.iptvSession == null) "Connect" else "Switch"
                AccountsAction(label, enabled = !busy) { scope.launch { state.switchIptvAccount(account.id) } }
                Spacer(Modifier.width(6.dp))
            }
            // Switch and Remove run on the account scope and report back only through state, so
            // the rows are redrawn from the new state rather than from a result here.
            AccountsAction("Remove", enabled = !busy) { scope.launch { state.removeIptvAccount(account.id) } }
        }
    }
    // Outside IPTV edit mode the panel ends after the action row, so the form fields remembered
    // below are dropped and a later Add account opens an empty form.
    if (editMode.value != AccountsEditMode.IPTV) {
        state.iptvAccountActionError?.let { AccountsError("IPTV account failed", it) }
        Row(horizontalArrangement = Arrangement.spacedBy(6.dp)) {
            AccountsAction("Add account", enabled = !busy) {
                // Both errors are cleared before the form opens, so it does not start out showing
                // the failure of an earlier attempt.
                state.clearIptvError()
                state.clearIptvAccountActionError()
                editMode.value = AccountsEditMode.IPTV
            }
            if (state.iptvSession != null) AccountsAction("Disconnect", enabled = !busy) { state.disconnectIptv() }
        }
        return
    }
    // These fields live only while the form is composed; Cancel or a successful connect leaves
    // edit mode and discards what was typed, the password included.
    val serverUrl = remember { mutableStateOf("") }
    val username = remember { mutableStateOf("") }
    val password = remember { mutableStateOf("") }
    val displayName = remember { mutableStateOf("") }
    AccountsField("Server address", serverUrl)
    AccountsField("User name", username)
    AccountsField("Password", password, secret = true)
    AccountsField("Display name (optional)", displayName)
    state.iptvError?.let { AccountsError("IPTV connection failed", it) }
    Row(horizontalArrangement = Arrangement.spacedBy(6.dp)) {
        // Only success closes the form and goes Home; on failure nothing changes here, so the form
        // keeps its values and any iptvError in state is shown above the buttons.
        AccountsAction("Connect", enabled = !busy, selected = true) {
            scope.launch {
                // The display name is trimmed, and a blank one is sent as null: three spaces
                // become null, while " Home " becomes "Home".
                state.connectIptv(serverUrl.value, username.value, password.value, displayName.value.trim().ifBlank { null })
                    .onSuccess {
                        editMode.value = AccountsEditMode.NONE
                        onGoHome()
                    }
            }
        }
        AccountsAction("Cancel", enabled = !busy) { editMode.value = AccountsEditMode.NONE }
    }
}

/**
 * The Media Server panel: status of the connected non-IPTV source, then either the Connect or
 * Change and Disconnect buttons or, in Media Server edit mode, a provider choice followed by the
 * Plex link flow or a credentials form.
 */
@Composable
private fun MediaServerAccount(
    state: BelvaLinDesktopState,
    editMode: MutableState<AccountsEditMode>,
    onGoHome: () -> Unit,
    scope: CoroutineScope,
) {
    // The first connected source that is not IPTV counts as the Media Server; with none connected
    // the status reads Not connected.
    val server = state.sources.firstOrNull { it.type != MediaSourceType.IPTV && it.connected }
    AccountsStatus(server != null, server?.let { "${it.type.displayName} • ${it.detail}" } ?: "Not connected")
    if (state.mediaServerLoading) AccountsProgress(state.mediaServerProgress ?: "Working…")
    // Outside edit mode the panel stops after the button row, discarding the provider choice and
    // form fields remembered below.
    if (editMode.value != AccountsEditMode.MEDIA_SERVER) {
        Row(horizontalArrangement = Arrangement.spacedBy(6.dp)) {
            AccountsAction(if (server == null) "Connect server" else "Change server", enabled = !state.mediaServerLoading) {
                // The old error is cleared before the form opens; the error line at the end of the
                // panel would otherwise show it straight away.
                state.clearMediaServerError()
                editMode.value = AccountsEditMode.MEDIA_SERVER
            }
            if (server != null) AccountsAction("Disconnect", enabled = !state.mediaServerLoading) { state.disconnectMediaServer() }
        }
        return
    }
    // Starts at Jellyfin each time the form opens, because it is remembered only inside edit mode.
    val provider = remember { mutableStateOf(MediaServerProviderType.JELLYFIN) }
    Row(horizontalArrangement = Arrangement.spacedBy(6.dp)) {
        MediaServerProviderType.entries.forEach { type ->
            AccountsAction(type.displayName, selected = provider.value == type) { provider.value = type }
        }
    }
    Spacer(Modifier.height(6.dp))
    // Changing provider swaps branches, so typed credentials are dropped when Plex is chosen and
    // all Plex link state is dropped when another provider is chosen.
    if (provider.value == MediaServerProviderType.PLEX) {
        PlexLink(state, onGoHome, scope)
    } else {
        val serverUrl = remember { mutableStateOf("") }
        val username = remember { mutableStateOf("") }
        val password = remember { mutableStateOf("") }
        AccountsField("Server address", serverUrl)
        AccountsField("User name", username)
        AccountsField("Password", password, secret = true)
        Row(horizontalArrangement = Arrangement.spacedBy(6.dp)) {
            AccountsAction("Connect", enabled = !state.mediaServerLoading, selected = true) {
                scope.launch {
                    // The selected provider goes with the fields; as with IPTV, only success
                    // closes the form and goes Home.
                    state.connectMediaServer(provider.value, serverUrl.value, username.value, password.value)
                        .onSuccess {
                            editMode.value = AccountsEditMode.NONE
                            onGoHome()
                        }
                }
            }
            // Cancel has no enabled flag, so it can close the form even while a connect is
            // loading; the launched connect keeps running on the account scope.
            AccountsAction("Cancel") { editMode.value = AccountsEditMode.NONE }
        }
    }
    // Placed after both branches, so the Plex flow also shows a Media Server error, such as one
    // from connectLinkedMediaServer.
    state.mediaServerError?.let { AccountsError("Media Server connection failed", it) }
}

// Plex signs in by linking: plex.tv shows a code that the user enters at its link page, then one
// of the account's servers is chosen.
@Composable
private fun PlexLink(state: BelvaLinDesktopState, onGoHome: () -> Unit, scope: CoroutineScope) {
    // The device id serves as the Plex client identifier and is read once while this flow stays
    // composed; the same value is sent when creating and checking the PIN, discovering servers and
    // making the session.
    val clientIdentifier = remember { WindowsMediaServerCredentialStore.deviceId() }
    // All link state is local to this composable, so changing provider or leaving edit mode
    // forgets a pending PIN, token and server list.
    val pin = remember { mutableStateOf<PlexLinkPin?>(null) }
    val token = remember { mutableStateOf<String?>(null) }
    val linking = remember { mutableStateOf(false) }
    val busy = remember { mutableStateOf(false) }
    val statusMessage = remember { mutableStateOf<String?>(null) }
    val errorMessage = remember { mutableStateOf<String?>(null) }
    val serverOptions = remember { mutableStateOf<List<PlexServerOption>>(emptyList()) }
    val showServerPicker = remember { mutableStateOf(false) }
    val relinkRequested = remember { mutableStateOf(false) }

    // Polling stops when this screen leaves; the server search runs on the account scope.
    LaunchedEffect(pin.value) {
        // Restarts on every change of pin; a null key, including the one set at the end of a run,
        // returns at once, so each PIN is polled only once.
        val linkPin = pin.value ?: return@LaunchedEffect
        // Suspends for as long as polling lasts, up to the PIN's expiry; leaving the composition
        // cancels it through the effect.
        val accountToken = awaitPlexLinkToken(linkPin, clientIdentifier, errorMessage)
        linking.value = false
        statusMessage.value = null
        if (accountToken != null) {
            token.value = accountToken
            // busy is raised before the launch, so the Link button stays disabled until
            // discoverPlexServers clears it.
            busy.value = true
            statusMessage.value = "Finding your Plex servers…"
            // Launched on the account scope rather than as a child of this effect, because
            // clearing pin below restarts the effect and would cancel its children, the search
            // included.
            scope.launch {
                discoverPlexServers(accountToken, clientIdentifier, serverOptions, showServerPicker, errorMessage, busy)
                statusMessage.value = null
            }
        }
        // Cleared last, as a new key restarts this effect and ends this run.
        pin.value = null
    }

    // Branches are checked in order: an existing Plex session unless a relink was asked for, then
    // the server picker, then a pending code, then the Link button.
    val session = state.mediaServerSession
    val linkedPin = pin.value
    val accountToken = token.value
    when {
        session?.provider == MediaServerProviderType.PLEX && !relinkRequested.value -> {
            AccountsNote("Linked to Plex as ${session.userName} on ${session.serverName ?: session.serverUrl}")
            AccountsAction("Link again") { relinkRequested.value = true }
        }
        showServerPicker.value && accountToken != null -> {
            AccountsNote("Choose a Plex Media Server")
            serverOptions.value.forEach { server ->
                AccountsAction(server.name + if (server.local) "  • Local" else "", enabled = !busy.value) {
                    scope.launch {
                        activatePlexServer(accountToken, server, clientIdentifier, busy, statusMessage, errorMessage, state, showServerPicker, relinkRequested)
                        // Goes Home only when the state's session now names the chosen server,
                        // which is how a successful connect is recognised here; otherwise the
                        // picker stays open.
                        if (state.mediaServerSession?.serverId == server.machineIdentifier) onGoHome()
                    }
                }
            }
        }
        linkedPin != null -> {
            // The code stays on screen only while pin is set, which ends when the polling effect
            // finishes.
            AccountsNote("Go to ${PlexAuthClient.LINK_URL} and enter this code:")
            Text(linkedPin.code, color = BelvaLinColors.textPrimary, fontSize = 30.sp, fontWeight = FontWeight.Bold, letterSpacing = 6.sp)
        }
        else -> AccountsAction("Link Plex account", enabled = !linking.value && !busy.value, selected = true) {
            // Raised at once, before the PIN request returns, so the button is disabled while that
            // request is in flight.
            linking.value = true
            errorMessage.value = null
            scope.launch { createPlexLinkPin(clientIdentifier, pin, statusMessage, linking, errorMessage) }
        }
    }
    // Status and error are drawn below whichever branch was chosen, so they can appear alongside
    // the picker or the code.
    statusMessage.value?.let { AccountsProgress(it) }
    errorMessage.value?.let { AccountsError("Plex link failed", it) }
}

/**
 * Polls plex.tv every two seconds until the code is linked, a check fails or the code expires.
 * Returns the account token, or null with [errorMessage] set.
 */
internal suspend fun awaitPlexLinkToken(pin: PlexLinkPin, clientIdentifier: String, errorMessage: MutableState<String?>): String? {
    // Multiplying by 1000L makes the product a Long, so a large expiry cannot overflow Int; for
    // example expiresInSeconds 300 puts the deadline 300,000 ms ahead, room for roughly 150 checks
    // two seconds apart.
    val deadline = System.currentTimeMillis() + pin.expiresInSeconds * 1000L
    while (System.currentTimeMillis() < deadline) {
        // checkLinkPin gives null while the code is not yet linked and the token once it is; a
        // failed check ends polling at once rather than retrying.
        val token = PlexAuthClient.checkLinkPin(pin, clientIdentifier).getOrElse { error ->
            errorMessage.value = error.message ?: "BelvaLin could not check the Plex link code."
            return null
        }
        if (token != null) return token
        // delay suspends without blocking, and it is where cancelling the calling effect takes
        // hold between checks.
        delay(2_000)
    }
    // Reached only when the loop passes the deadline with neither a token nor a failure.
    errorMessage.value = "The Plex link code expired. Link again for a new code."
    return null
}

// Makes a session for the chosen server and connects it; the picker closes once it is connected.
// A failed connect is shown through the state's mediaServerError.
private suspend fun activateServer(
    clientIdentifier: String,
    busy: MutableState<Boolean>,
    statusMessage: MutableState<String?>,
    errorMessage: MutableState<String?>,
    state: BelvaLinDesktopState,
    showServerPicker: MutableState<Boolean>,
    relinkRequested: MutableState<Boolean>,
    token: String,
    server: PlexServerOption,
) {
    // busy goes up first so the server buttons are disabled during this connect, and any earlier
    // error is cleared so only this attempt's failure shows.
    busy.value = true
    errorMessage.value = null
    statusMessage.value = "Connecting to ${server.name}…"
    // Two steps can fail: a failed session request fills errorMessage below, while a failed
    // connectLinkedMediaServer leaves the picker open with errorMessage untouched.
    PlexAuthClient.createSessionForServer(token, clientIdentifier, server)
        .onSuccess { session ->
            if (state.connectLinkedMediaServer(session).isSuccess) {
                showServerPicker.value = false
                relinkRequested.value = false
            }
        }
        .onFailure { error -> errorMessage.value = error.message ?: "BelvaLin could not connect to ${server.name}." }
    // Cleared after both outcomes, since the callbacks above only fill in results.
    statusMessage.value = null
    busy.value = false
}

/**
 * A titled, bordered column that scrolls vertically. clip comes before background so the fill
 * follows the rounded corners, and padding comes after verticalScroll so the inner space scrolls
 * with the content.
 */
@Composable
private fun AccountsPanel(title: String, modifier: Modifier, content: @Composable ColumnScope.() -> Unit) {
    Column(
        modifier = modifier.fillMaxSize()
            .clip(RoundedCornerShape(2.dp))
            .background(BelvaLinColors.panel)
            .border(1.dp, BelvaLinColors.panelBorder, RoundedCornerShape(2.dp))
            .verticalScroll(rememberScrollState())
            .padding(16.dp),
        verticalArrangement = Arrangement.spacedBy(8.dp),
    ) {
        Text(title, color = BelvaLinColors.textPrimary, fontSize = 14.sp, fontWeight = FontWeight.Bold)
        content()
    }
}

/**
 * A status line: a small dot, in the success colour when connected and dim otherwise, followed by
 * the text.
 */
@Composable
private fun AccountsStatus(connected: Boolean, text: String) {
    Row(verticalAlignment = Alignment.CenterVertically) {
        // RoundedCornerShape(50) rounds each corner by 50 percent, so the 7dp square draws as a
        // circle.
        Box(Modifier.size(7.dp).clip(RoundedCornerShape(50)).background(if (connected) BelvaLinColors.success else BelvaLinColors.textDim))
        Spacer(Modifier.width(7.dp))
        Text(text, color = BelvaLinColors.textSecondary, fontSize = 10.sp)
    }
}

@Composable
private fun AccountsNote(text: String) {
    Text(text, color = BelvaLinColors.textMuted, fontSize = 10.sp)
}

@Composable
private fun AccountsProgress(text: String) {
    Row(verticalAlignment = Alignment.CenterVertically) {
        CircularProgressIndicator(Modifier.size(14.dp), strokeWidth = 1.5.dp, color = BelvaLinColors.brandBlue)
        Spacer(Modifier.width(8.dp))
        Text(text, color = BelvaLinColors.textMuted, fontSize = 10.sp)
    }
}

@Composable
private fun AccountsError(title: String, message: String) {
    BelvaLinContentStateMessage(title = title, message = message, kind = BelvaLinContentStateKind.ERROR)
}

/**
 * The Accounts button. Disabled styling wins over selected for the fill, while the border still
 * follows selected; a disabled button ignores clicks through clickable(enabled).
 */
@Composable
private fun AccountsAction(label: String, enabled: Boolean = true, selected: Boolean = false, onClick: () -> Unit) {
    val background = when {
        !enabled -> BelvaLinColors.panelBorder
        selected -> BelvaLinColors.brandBlueDeep
        else -> BelvaLinColors.panelStrong
    }
    Box(
        Modifier.clip(RoundedCornerShape(2.dp)).background(background)
            .border(1.dp, if (selected) BelvaLinColors.brandBlue else BelvaLinColors.panelBorder, RoundedCornerShape(2.dp))
            .clickable(enabled = enabled, onClick = onClick)
            .padding(horizontal = 12.dp, vertical = 7.dp)
    ) {
        Text(label, color = if (enabled) BelvaLinColors.textPrimary else BelvaLinColors.textDim, fontSize = 10.sp, fontWeight = FontWeight.SemiBold)
    }
}

/**
 * A labelled single-line text field bound to a MutableState: each edit is written into the holder
 * and the field shows the holder's value, so the caller reads the typed text straight from the
 * holder.
 */
@Composable
private fun AccountsField(label: String, value: MutableState<String>, secret: Boolean = false) {
    Column {
        Text(label, color = BelvaLinColors.textMuted, fontSize = 9.sp)
        Spacer(Modifier.height(3.dp))
        // With secret set, PasswordVisualTransformation masks only the drawn text; value still
        // holds the plain text.
        BasicTextField(
            value = value.value,
            onValueChange = { value.value = it },
            modifier = Modifier.fillMaxWidth().height(34.dp)
                .clip(RoundedCornerShape(2.dp))
                .background(BelvaLinThemedColor(0x2635536AL))
                .border(1.dp, BelvaLinThemedColor(0x4F7394ADL), RoundedCornerShape(2.dp))
                .padding(horizontal = 10.dp, vertical = 9.dp),
            textStyle = TextStyle(color = Color.White, fontSize = 11.sp),
            cursorBrush = SolidColor(BelvaLinColors.brandBlue),
            singleLine = true,
            visualTransformation = if (secret) PasswordVisualTransformation() else VisualTransformation.None,
        )
    }
}
