/*
 * Shows the first-run consent screen, where the user must tick two consent items before a continue
 * button becomes active. The tick state lives in two saveable flags owned by ConsentScreen. Each
 * ConsentItem only reports taps through its onChecked callback, and the parent then writes the new
 * value. A tap on the enabled button first calls LegalConsent.accept with the context and then
 * hands control back through onAccept. Each link under an item tries to open its address in an
 * external viewer.
 */
package ru.tordevik.app.ui.onboarding

import android.content.Context
import android.content.Intent
import android.net.Uri
import androidx.compose.foundation.background
import androidx.compose.foundation.border
import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.systemBarsPadding
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.foundation.verticalScroll
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.saveable.rememberSaveable
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.semantics.Role
import androidx.compose.ui.unit.dp
import ru.tordevik.app.R
import ru.tordevik.app.data.LegalConsent
import ru.tordevik.app.ui.design.DsIcon
import ru.tordevik.app.ui.theme.Ds

/**
 * Согласия при первом запуске.
 * Оба пункта активны; «Продолжить» — когда отмечены оба.
 */
@Composable
fun ConsentScreen(onAccept: () -> Unit) {
    // Fetched once here and passed down, so the link rows can start activities and the continue
    // handler has a context for LegalConsent.accept.
    val context = LocalContext.current
    // Both flags start unticked and are kept by rememberSaveable, so a rotation or a restored
    // activity keeps the user's ticks instead of clearing them.
    var terms by rememberSaveable { mutableStateOf(false) }
    var data by rememberSaveable { mutableStateOf(false) }
    // Derived on every recomposition, so unticking either item at once greys and disables the
    // button again.
    val canContinue = terms && data

    // Scrolling comes after systemBarsPadding, so the content scrolls inside the area left clear
    // of the system bars. The fixed paddings and spacers can overflow a short screen, and
    // scrolling keeps the button reachable there.
    Column(
        modifier = Modifier
            .fillMaxSize()
            .background(Ds.colors.background)
            .systemBarsPadding()
            .verticalScroll(rememberScrollState())
            .padding(horizontal = 24.dp, vertical = 24.dp),
        verticalArrangement = Arrangement.Top,
        horizontalAlignment = Alignment.Start,
    ) {
        Spacer(Modifier.height(24.dp))

        Text("tordevik", style = Ds.type.title1, color = Ds.colors.title)
        Spacer(Modifier.height(4.dp))
        Text("Для всего, что жалко забыть", style = Ds.type.subheadline, color = Ds.colors.muted)
        Spacer(Modifier.height(28.dp))

        Text(
            "Чтобы начать, примите условия. Ваши заметки хранятся на серверах в России, а голос, фото и текст разбирают ИИ-модели наших российских подрядчиков.",
            style = Ds.type.body,
            color = Ds.colors.labelPrimary,
        )
        Spacer(Modifier.height(20.dp))

        ConsentItem(
            checked = terms,
            onChecked = { terms = it },
            text = "Я принимаю Пользовательское соглашение и Политику конфиденциальности",
            links = listOf(
                "Читать соглашение" to "https://legal.example/terms.html",
                "Читать политику" to "https://legal.example/privacy.html",
            ),
            context = context,
        )
        Spacer(Modifier.height(18.dp))

        ConsentItem(
            checked = data,
            onChecked = { data = it },
            text = "Я даю согласие на обработку моих персональных данных для работы сервиса, в том числе сведений, которые сам укажу в заметках",
            links = listOf("Читать текст согласия" to "https://legal.example/consent-app.html"),
            context = context,
        )

        Spacer(Modifier.height(20.dp))
        Text(
            "Приложение также передаёт нам статистику использования и отчёты о сбоях — они нужны, чтобы чинить ошибки. Текста заметок в них нет. Подробности — в политике конфиденциальности.",
            style = Ds.type.footnote,
            color = Ds.colors.muted,
        )

        Spacer(Modifier.height(28.dp))
        // The button is a styled Box rather than a stock button. enabled follows canContinue, so
        // while either flag is false no click reaches the handler. The handler calls
        // LegalConsent.accept before onAccept, so the consent call is made before the caller moves
        // on.
        Box(
            Modifier
                .fillMaxWidth()
                .height(52.dp)
                .clip(RoundedCornerShape(26.dp))
                .background(if (canContinue) Ds.colors.accent else Ds.colors.separator)
                .clickable(
                    enabled = canContinue,
                    role = Role.Button,
                    onClick = {
                        LegalConsent.accept(context)
                        onAccept()
                    },
                ),
            contentAlignment = Alignment.Center,
        ) {
            // The label colour switches with the same flag as the background, so the disabled
            // state shows on both.
            Text(
                "Продолжить",
                style = Ds.type.headline,
                color = if (canContinue) Color.White else Ds.colors.placeholder,
            )
        }
        Spacer(Modifier.height(16.dp))
    }
}

/**
 * Stateless checkbox row. It draws from checked and asks the caller to change it, so the tick only
 * changes if the caller updates the value it passes back in.
 */
@Composable
private fun ConsentItem(
    checked: Boolean,
    onChecked: (Boolean) -> Unit,
    text: String,
    links: List<Pair<String, String>>,
    context: android.content.Context,
) {
    Column(verticalArrangement = Arrangement.Top, horizontalAlignment = Alignment.Start) {
        // The whole row, including the text, is one Checkbox-role click target. Each tap sends the
        // inverse of the current value, for example false becomes true.
        Row(
            modifier = Modifier
                .fillMaxWidth()
                .clip(RoundedCornerShape(12.dp))
                .clickable(role = Role.Checkbox, onClick = { onChecked(!checked) })
                .padding(vertical = 4.dp),
            horizontalArrangement = Arrangement.spacedBy(12.dp),
            verticalAlignment = Alignment.Top,
        ) {
            // Custom 22 dp box. When checked, the fill and border both use the accent colour and a
            // white tick is drawn. When unchecked, it is transparent with a placeholder-coloured
            // border.
            Box(
                Modifier
                    .size(22.dp)
                    .clip(RoundedCornerShape(6.dp))
                    .background(if (checked) Ds.colors.accent else Color.Transparent)
                    .border(
                        2.dp,
                        if (checked) Ds.colors.accent else Ds.colors.placeholder,
                        RoundedCornerShape(6.dp),
                    ),
                contentAlignment = Alignment.Center,
            ) {
                if (checked) {
                    DsIcon(R.drawable.ic_m_check, size = 16.dp, tint = Color.White)
                }
            }
            // weight(1f) gives the text all the width left after the box and its spacing, so long
            // consent text wraps rather than pushing the row wider.
            Text(text, style = Ds.type.subheadline, color = Ds.colors.labelPrimary, modifier = Modifier.weight(1f))
        }
        // The start padding of 34 dp is the 22 dp box plus the 12 dp row spacing, which lines the
        // links up under the item text. An empty links list leaves this row empty.
        Row(
            modifier = Modifier.padding(start = 34.dp, top = 4.dp),
            horizontalArrangement = Arrangement.spacedBy(16.dp),
            verticalAlignment = Alignment.Top,
        ) {
            // Each pair is a visible label and the address it opens. Tapping a link does not
            // toggle the item, because these texts sit outside the checkbox row.
            links.forEach { (label, url) ->
                Text(
                    label,
                    style = Ds.type.footnoteStrong,
                    color = Ds.colors.accent,
                    modifier = Modifier.clickable(role = Role.Button) {
                        // runCatching drops any exception from startActivity, such as when no app
                        // can handle the view intent, so a failed launch does nothing and the
                        // screen stays as it is.
                        runCatching {
                            context.startActivity(Intent(Intent.ACTION_VIEW, Uri.parse(url)))
                        }
                    },
                )
            }
        }
    }
}
