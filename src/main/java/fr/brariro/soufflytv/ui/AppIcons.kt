package fr.brariro.soufflytv.ui

import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.automirrored.filled.ArrowBack
import androidx.compose.material.icons.automirrored.filled.List
import androidx.compose.material.icons.filled.Add
import androidx.compose.material.icons.filled.Close
import androidx.compose.material.icons.filled.DateRange
import androidx.compose.material.icons.filled.Delete
import androidx.compose.material.icons.filled.Edit
import androidx.compose.material.icons.filled.Info
import androidx.compose.material.icons.filled.Lock
import androidx.compose.material.icons.filled.MoreVert
import androidx.compose.material.icons.filled.PlayArrow
import androidx.compose.material.icons.filled.Refresh
import androidx.compose.material.icons.filled.Search
import androidx.compose.material.icons.filled.Settings
import androidx.compose.material.icons.filled.Star
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.graphics.PathFillType
import androidx.compose.ui.graphics.SolidColor
import androidx.compose.ui.graphics.vector.ImageVector
import androidx.compose.ui.graphics.vector.PathParser
import androidx.compose.ui.unit.dp

/** Icônes de l'app : celles de material-icons-core quand une convient, sinon une forme simple. */
object AppIcons {
    /** Une forme pleine (24 × 24) ; les tracés internes sont évidés (règle pair-impair). */
    private fun shape(name: String, path: String): ImageVector =
        ImageVector.Builder(name, 24.dp, 24.dp, 24f, 24f)
            .addPath(PathParser().parsePathString(path).toNodes(), pathFillType = PathFillType.EvenOdd, fill = SolidColor(Color.Black))
            .build()

    val add = Icons.Filled.Add
    val back = Icons.AutoMirrored.Filled.ArrowBack
    val close = Icons.Filled.Close
    val delete = Icons.Filled.Delete
    val edit = Icons.Filled.Edit
    val info = Icons.Filled.Info
    val lock = Icons.Filled.Lock
    val more = Icons.Filled.MoreVert
    val play = Icons.Filled.PlayArrow
    val refresh = Icons.Filled.Refresh
    val search = Icons.Filled.Search
    val settings = Icons.Filled.Settings
    val star = Icons.Filled.Star
    val guide = Icons.Filled.DateRange
    val channelList = Icons.AutoMirrored.Filled.List
    val starBorder = shape("starBorder", "M12 2l3 7h7l-5.5 4.5L18.5 21 12 16.8 5.5 21l2-7.5L2 9h7zM12 6.5l-1.8 4.2H5.8l3.4 2.8-1.2 4.4 4-2.6 4 2.6-1.2-4.4 3.4-2.8h-4.4z")
    val pause = shape("pause", "M6 5h4v14H6zM14 5h4v14h-4z")
    val pip = shape("pip", "M2 4h20v16H2zM4 6v12h16V6zM11 11h8v6h-8z")
    val audio = shape("audio", "M3 9v6h4l5 5V4L7 9zM14 8v8c1.6-.8 2.5-2.3 2.5-4S15.6 8.8 14 8z")
    val subtitles = shape("subtitles", "M2 4h20v16H2zM5 12v2h4v-2zM11 12v2h8v-2zM5 16v2h10v-2z")
    val fullscreen = shape("fullscreen", "M3 3h7v2H5v5H3zM14 3h7v7h-2V5h-5zM3 14h2v5h5v2H3zM19 14h2v7h-7v-2h5z")
    val tv = shape("tv", "M2 4h20v14H2zM4 6v10h16V6zM7 20h10v2H7z")
    val movie = shape("movie", "M4 3h16v18H4zM6 5v2h2V5zM6 17v2h2v-2zM16 5v2h2V5zM16 17v2h2v-2zM9 9v6h6V9z")
    val replay = shape("replay", "M12 5V1L7 6l5 5V7a5 5 0 1 1-5 5H5a7 7 0 1 0 7-7z")
    val history = shape("history", "M13 3a9 9 0 0 0-9 9H1l4 4 4-4H6a7 7 0 1 1 7 7v2a9 9 0 0 0 0-18zM12 8v5l4 2.5.8-1.3-3.3-2V8z")
    val rewind = shape("rewind", "M11 18V6l-8.5 6zM20 18V6l-8.5 6z")
    val forward = shape("forward", "M4 18l8.5-6L4 6zM13 18l8.5-6L13 6z")
    val previous = shape("previous", "M6 6h2v12H6zM9.5 12l8.5 6V6z")
    val next = shape("next", "M6 18l8.5-6L6 6zM16 6h2v12h-2z")
    val file = shape("file", "M6 2h8l6 6v14H4V2zM13 3.5V9h5.5z")
    val filter = shape("filter", "M3 4h18l-7 8v6l-4 2v-8z")
    val aspect = shape("aspect", "M2 5h20v14H2zM4 7v10h16V7zM6 9h5v2H8v2H6zM18 15h-5v-2h3v-2h2z")
    val dns = shape("dns", "M3 3h18v7H3zM3 14h18v7H3zM6 6v1h2V6zM6 17v1h2v-1z")
    val library = shape("library", "M3 4h4v16H3zM9 4h4v16H9zM15.2 5.2l3.9-1 3.6 14.6-3.9 1z")

    // Noms des rubriques des réglages.
    @get:JvmName("getPlayRubric") val Play get() = play
    @get:JvmName("getAspectRubric") val Aspect get() = aspect
    @get:JvmName("getGuideRubric") val Guide get() = guide
    @get:JvmName("getFilterRubric") val Filter get() = filter
    @get:JvmName("getLockRubric") val Lock get() = lock
    @get:JvmName("getDnsRubric") val Dns get() = dns
    @get:JvmName("getLibraryRubric") val Library get() = library
    @get:JvmName("getHistoryRubric") val History get() = history
    @get:JvmName("getSettingsRubric") val Settings get() = settings
    @get:JvmName("getStarRubric") val Star get() = star
}
