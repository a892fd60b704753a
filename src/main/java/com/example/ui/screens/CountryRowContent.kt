/*
 * Draws one country's row in an admin list: the flag, the name with its code, and the dial code
 * with a green ON or crimson OFF status, followed by a switch. The switch shows isEnabled exactly
 * as passed in and never changes it itself. A flip goes to a CountryToggleHandler, which only
 * posts a confirmation into pendingConfirm. So the switch keeps its position until the caller
 * supplies a new isEnabled.
 */
package com.example.ui.screens

import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.width
import androidx.compose.material3.Switch
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.remember
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.platform.testTag
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import com.example.data.CountryInfo
import com.example.ui.MobiChatViewModel
import com.example.ui.theme.liveCrimson
import com.example.ui.theme.onlineGreen

@Composable
internal fun CountryRowContent(
    country: CountryInfo,
    isEnabled: Boolean,
    viewModel: MobiChatViewModel,
    pendingConfirm: MutableState<AdminPendingConfirmation?>,
) {
    Row(
        modifier = Modifier
            .fillMaxWidth()
            .padding(horizontal = 14.dp, vertical = 10.dp),
        verticalAlignment = Alignment.CenterVertically,
    ) {
        Text(country.flagEmoji, fontSize = 22.sp)
        Spacer(Modifier.width(10.dp))
        // weight(1f) gives this text column all the width left after the flag, spacer and switch,
        // which pushes the switch to the row's end.
        Column(modifier = Modifier.weight(1f)) {
            Text(
                "${country.name} (${country.code})",
                fontSize = 14.sp,
                fontWeight = FontWeight.SemiBold,
            )
            Text(
                "${country.dialCode} • ${if (isEnabled) "Service ON" else "Service OFF (Blocked)"}",
                color = if (isEnabled) onlineGreen else liveCrimson,
                fontSize = 11.5.sp,
            )
        }
        // Keyed on country and viewModel, so recompositions reuse one handler instead of
        // allocating a new one on each pass.
        val toggleHandler = remember(country, viewModel) {
            CountryToggleHandler(
                country = country,
                viewModel = viewModel,
                pendingConfirm = pendingConfirm,
            )
        }
        Switch(
            checked = isEnabled,
            onCheckedChange = toggleHandler,
            modifier = Modifier.testTag("admin_country_switch_${country.code}"),
        )
    }
}
