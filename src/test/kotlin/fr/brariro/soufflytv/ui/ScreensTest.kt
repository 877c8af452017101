/*
 * Exercises the account, settings and backup screens of the full app launched by launchScreens,
 * against the StandInRule server. xtream() registers a source through the add-source form,
 * optionally under a host name, and waits until AppState.sources holds it; field() finds an
 * editable node by its label. The tests mix UI clicks with direct AppState and library calls. They
 * poll the semantics tree or app files with idleUntil, because saving, testing and restoring
 * finish asynchronously.
 */
package fr.brariro.soufflytv.ui

import android.app.Activity
import android.content.Intent
import android.net.Uri
import androidx.compose.ui.test.assert
import androidx.compose.ui.test.assertIsDisplayed
import androidx.compose.ui.test.assertIsEnabled
import androidx.compose.ui.test.assertIsNotEnabled
import androidx.compose.ui.test.hasAnyAncestor
import androidx.compose.ui.test.hasSetTextAction
import androidx.compose.ui.test.hasText
import androidx.compose.ui.test.isDialog
import androidx.compose.ui.test.junit4.createEmptyComposeRule
import androidx.compose.ui.test.onNodeWithContentDescription
import androidx.compose.ui.test.onNodeWithText
import androidx.compose.ui.test.performClick
import androidx.compose.ui.test.performScrollTo
import androidx.compose.ui.test.performTextInput
import androidx.compose.ui.test.performTextReplacement
import fr.brariro.soufflytv.AppState
import fr.brariro.soufflytv.Screen
import fr.brariro.soufflytv.StandInRule
import fr.brariro.soufflytv.idleUntil
import fr.brariro.soufflytv.launchScreens
import fr.brariro.soufflytv.model.Channel
import fr.brariro.soufflytv.model.ItemType
import fr.brariro.soufflytv.model.Section
import fr.brariro.soufflytv.model.Source
import fr.brariro.soufflytv.platform.readAppFile
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Rule
import org.junit.Test
import java.io.File
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf

@RunWith(RobolectricTestRunner::class)
class ScreensTest {
    @get:Rule val standIn = StandInRule()
    @get:Rule val compose = createEmptyComposeRule()

    /**
     * Matches a node that accepts text input and carries the given label text.
     */
    private fun field(label: String) = compose.onNode(hasSetTextAction() and hasText(label))

    /**
     * host lets a test reach the server under a name that only the secure resolver knows; the port
     * is always the rule server's.
     */
    private fun xtream(state: AppState, host: String = "127.0.0.1"): Source.Xtream {
        val source = Source.Xtream("x", "Serveur", "http://$host:${standIn.server.port}", "demo", "s3cret")
        state.navigate(Screen.AddSource(source))
        // The save button is scrolled into view first, because it may sit below the visible part
        // of the form.
        compose.onNodeWithText("Enregistrer").performScrollTo().performClick()
        idleUntil { state.sources.value.isNotEmpty() }
        return source
    }

    @Test
    fun xtreamSourceIsAddedTestedEditedAndDeleted() {
        val (state) = launchScreens()
        state.navigate(Screen.AddSource())
        compose.onNodeWithText("Xtream Codes").performClick()
        // Pasting a full get.php URL must fill in the username from its query string, as the next
        // line checks.
        field("Serveur").performTextInput("${standIn.server.base}/get.php?username=demo&password=s3cret&type=m3u_plus")
        field("Identifiant").assert(hasText("demo"))
        compose.onNodeWithText("Tester la connexion").performScrollTo().performClick()
        // The connection test reports success together with the category count the server returns.
        idleUntil { compose.onAllNodes(hasText("Connexion réussie · 3 catégories")).fetchSemanticsNodes().isNotEmpty() }
        compose.onNodeWithText("Enregistrer").performScrollTo().performClick()
        idleUntil { state.sources.value.size == 1 }
        // Saving returns to the sources list, which shows the server's host as the entry's text.
        assertEquals(Screen.Sources, state.screen)
        compose.onNodeWithText("127.0.0.1").assertIsDisplayed()
        // The edit button reopens the form with the saved values, so replacing the name alone is
        // enough to save.
        compose.onNodeWithContentDescription("Modifier").performClick()
        field("Nom (facultatif)").performTextReplacement("Mon serveur")
        compose.onNodeWithText("Enregistrer").performScrollTo().performClick()
        idleUntil { state.sources.value.single().name == "Mon serveur" }
        compose.onNodeWithContentDescription("Supprimer").performClick()
        // No parental code is set, so the delete button goes straight to the confirmation, and
        // this second click confirms it.
        compose.onNodeWithText("Supprimer").performClick()
        idleUntil { state.sources.value.isEmpty() }
    }

    @Test
    fun stalkerSourceWithAnInvalidMacIsRefused() {
        val (state) = launchScreens()
        state.navigate(Screen.AddSource())
        compose.onNodeWithText("Portail MAC").performClick()
        field("URL du portail").performTextInput("${standIn.server.base}/stalker_portal/c/")
        // Five groups instead of six: the format hint appears and saving is disabled.
        field("Adresse MAC").performTextInput("00:1A:79:12:34")
        compose.onNodeWithText("Format attendu : 00:1A:79:XX:XX:XX").assertIsDisplayed()
        compose.onNodeWithText("Enregistrer").performScrollTo().assertIsNotEnabled()
        // Lower-case hex is accepted and stored in upper case, as asserted below.
        field("Adresse MAC").performTextReplacement("00:1a:79:12:34:56")
        compose.onNodeWithText("Enregistrer").performScrollTo().assertIsEnabled().performClick()
        idleUntil { state.sources.value.isNotEmpty() }
        assertEquals("00:1A:79:12:34:56", (state.sources.value.single() as Source.Stalker).mac)
    }

    @Test
    fun aChangedSettingIsWrittenAndReadBackAfterARestart() {
        val (state) = launchScreens()
        state.navigate(Screen.Settings)
        compose.onNodeWithText("Démarrer sur la dernière chaîne").performScrollTo().performClick()
        // Polls the settings file until the toggled flag has been written as JSON.
        idleUntil { readAppFile("settings.json")?.contains("\"resumeLastChannel\":true") == true }
        // The first AppState is closed before a second launch reads the same file.
        state.close()
        assertTrue(launchScreens().first.settings.value.resumeLastChannel)
    }

    @Test
    fun dnsTestShowsTheSystemAndSecureAnswers() {
        val (state) = launchScreens()
        // A name that only the DNS-over-HTTPS stand-in knows.
        xtream(state, "iptv.stand-in.test")
        state.navigate(Screen.Settings)
        compose.onNodeWithText("Tester avec mes comptes").performScrollTo().performClick()
        // The secure answer is labelled with the Cloudflare resolver and the address from the
        // rule's DNS table.
        idleUntil { compose.onAllNodes(hasText("Cloudflare : 127.0.0.1")).fetchSemanticsNodes().isNotEmpty() }
        compose.onNodeWithText("iptv.stand-in.test").assertExists()
        // The system resolver's answer appears under a label beginning "Box / appareil :".
        compose.onNodeWithText("Box / appareil :", substring = true).assertExists()
    }

    @Test
    fun hidingACategoryGroupHidesItsCategories() {
        val (state) = launchScreens()
        val source = xtream(state)
        state.navigate(Screen.ManageCategories(source, Section.LIVE))
        // The server's two live categories are both in the FR group and start out shown.
        idleUntil { compose.onAllNodes(hasText("2 affichées")).fetchSemanticsNodes().isNotEmpty() }
        // Clicking the group header hides every category under it; a second click shows them
        // again.
        compose.onNodeWithText("FR").performClick()
        compose.onNodeWithText("2 masquées").assertIsDisplayed()
        // Hidden category ids are recorded per source and per section in the library.
        assertEquals(setOf("1", "2"), state.library.hiddenIds(source.id, Section.LIVE))
        compose.onNodeWithText("FR").performClick()
        compose.onNodeWithText("2 affichées").assertIsDisplayed()
        assertEquals(emptySet<String>(), state.library.hiddenIds(source.id, Section.LIVE))
    }

    @Test
    fun fullBackupIsExportedThenImportedWithItsPasswordOnly() {
        val (state, activity) = launchScreens()
        val source = xtream(state)
        // A favourite is added so that the restore can be seen to bring back library data as well
        // as the account.
        state.library.toggleFavorite(source.id, Channel(id = "xt-live-101", name = "Info Une HD", stream = "x"))
        val file = Uri.fromFile(File(RuntimeEnvironment.getApplication().cacheDir, "sauvegarde.json"))
        // Robolectric starts no real file picker, so the test answers the next activity started
        // for a result with the cache file's Uri.
        fun answerPicker() {
            idleUntil { shadowOf(activity).peekNextStartedActivityForResult() != null }
            shadowOf(activity).receiveResult(shadowOf(activity).nextStartedActivityForResult.intent, Activity.RESULT_OK, Intent().setData(file))
        }
        // Limits the match to nodes inside a dialog, because the same labels also appear on the
        // settings screen.
        fun dialogButton(label: String) = compose.onNode(hasText(label) and hasAnyAncestor(isDialog()))
        state.navigate(Screen.Settings)
        compose.onNodeWithText("Sauvegarder").performScrollTo().performClick()
        field("Mot de passe de la sauvegarde").performTextInput("secret1")
        field("Confirmer le mot de passe").performTextInput("secret1")
        dialogButton("Enregistrer").performClick()
        answerPicker()
        // The confirmation names the chosen file.
        idleUntil { compose.onAllNodes(hasText("Sauvegarde enregistrée : sauvegarde.json")).fetchSemanticsNodes().isNotEmpty() }
        // Deleting the account first makes the restore's effect visible.
        state.deleteSource(source)
        idleUntil { state.sources.value.isEmpty() }
        compose.onNodeWithText("Restaurer").performScrollTo().performClick()
        compose.onNodeWithText("Depuis le stockage").performClick()
        answerPicker()
        field("Mot de passe de la sauvegarde").performTextInput("mauvais")
        // A wrong password must fail with a message and leave the sources empty.
        dialogButton("Restaurer").performClick()
        idleUntil { compose.onAllNodes(hasText("Mot de passe incorrect")).fetchSemanticsNodes().isNotEmpty() }
        assertTrue(state.sources.value.isEmpty())
        // The replacement clears the wrong password instead of appending to it.
        field("Mot de passe de la sauvegarde").performTextReplacement("secret1")
        dialogButton("Restaurer").performClick()
        // The restored source must equal the original in every field.
        idleUntil { state.sources.value == listOf(source) }
        compose.onNodeWithText("1 compte restauré, avec favoris, historique, filtres, rappels et réglages").assertExists()
        // The favourite added before the backup is back after the restore.
        assertTrue(state.library.isFavorite(source.id, "xt-live-101"))
    }

    @Test
    fun quickResumeRowReopensARecentChannel() {
        val (state) = launchScreens()
        val source = xtream(state)
        val channel = Channel(id = "xt-live-103", name = "Actu Deux", stream = "${standIn.server.base}/live/demo/s3cret/103.ts")
        // The recent entry goes in through the library, then the resume row is turned on through
        // settings.
        state.library.addRecent(source.id, channel)
        state.settings.update { it.copy(showResumeRow = true) }
        idleUntil { compose.onAllNodes(hasText("REPRISE RAPIDE")).fetchSemanticsNodes().isNotEmpty() }
        compose.onNodeWithText("Actu Deux").performClick()
        // The player must open positioned on the tapped channel.
        idleUntil { (state.screen as? Screen.Player)?.let { it.channels[it.index].id } == "xt-live-103" }
    }

    @Test
    fun myListShowsTheFavouritesAndHistoryIsCleared() {
        val (state) = launchScreens()
        val source = xtream(state)
        val film = Channel(id = "xt-movie-501", name = "Course Poursuite", stream = "x", type = ItemType.MOVIE)
        state.library.toggleFavorite(source.id, film)
        // The film is made both a favourite and a recent, so the test can show that clearing
        // history leaves favourites alone.
        state.library.addRecent(source.id, film)
        state.navigate(Screen.Browse(source))
        compose.onNodeWithText("Ma liste").performClick()
        idleUntil { compose.onAllNodes(hasText("Course Poursuite")).fetchSemanticsNodes().isNotEmpty() }
        state.navigate(Screen.Settings)
        compose.onNodeWithText("Effacer l'historique").performScrollTo().performClick()
        // Targets the dialog's own button.
        compose.onNode(hasText("Effacer") and hasAnyAncestor(isDialog())).performClick()
        idleUntil { state.library.recents.isEmpty() }
        assertTrue(state.library.isFavorite(source.id, film.id))
    }
}
