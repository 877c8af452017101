/*
 * Holds two list headers as composable lambdas with a LazyItemScope receiver, so a lazy list can
 * pass them straight in as item content.
 */
package fr.brariro.soufflytv.ui

import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Modifier
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import fr.brariro.soufflytv.ui.theme.Cm

/**
 * Emits a section label and then a muted hint line; the label's start padding and the hint's
 * horizontal padding are both 16 dp, so their left edges line up.
 */
internal val countryGroupsHeader: @Composable LazyItemScope.() -> Unit = {
    SectionLabel(
        text = "PAR PAYS / GROUPE",
        modifier = Modifier.padding(start = 16.dp, top = 6.dp),
    )
    Text(
        text = "Touche un groupe pour le masquer ou le réafficher en entier",
        modifier = Modifier.padding(horizontal  = 16.dp, vertical = 2.dp),
        color = Cm.textMuted,
        fontSize = 12.sp,
    )
}

/**
 * Only this header sets bottom padding, of 4 dp.
 */
internal val categoriesHeader: @Composable LazyItemScope.() -> Unit = {
    SectionLabel(
        text = "CATÉGORIES",
        modifier = Modifier.padding(start = 16.dp, top = 10.dp, bottom = 4.dp),
    )
}
