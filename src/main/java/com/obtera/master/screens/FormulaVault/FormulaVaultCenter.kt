package com.obtera.master.screens.FormulaVault

import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.lazy.LazyColumn
import androidx.compose.foundation.lazy.items
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.automirrored.filled.ArrowBack
import androidx.compose.material3.Card
import androidx.compose.material3.CardDefaults
import androidx.compose.material3.CircularProgressIndicator
import androidx.compose.material3.ExperimentalMaterial3Api
import androidx.compose.material3.Icon
import androidx.compose.material3.IconButton
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Scaffold
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.material3.TopAppBar
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.text.font.FontFamily
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import com.obtera.master.firebase.FirebaseService
import com.obtera.master.util.AppState
import kotlinx.coroutines.tasks.await

/**
 * One uploaded formula, with the fields UploadFormulaScreen writes and AiViewModel reads.
 */
private data class VaultFormula(val category: String, val description: String, val formulaText: String, val pdfUrl: String)

/**
 * Lists the formulas the developer uploaded (collection "formulas"), grouped by category; a
 * formula with a sheet offers to open it through onViewPdf.
 */
@OptIn(ExperimentalMaterial3Api::class)
@Composable
fun FormulaVaultCenter(
    onBack: () -> Unit,
    onViewPdf: (category: String, url: String) -> Unit
) {
    val isDark = AppState.isDarkMode()
    var formulas by remember { mutableStateOf<Map<String, List<VaultFormula>>?>(null) }

    LaunchedEffect(Unit) {
        // A failed read shows the empty vault rather than spinning forever.
        val docs = runCatching { FirebaseService.firestore.collection("formulas").get().await().documents }.getOrDefault(emptyList())
        formulas = docs.map { doc ->
            VaultFormula(
                category = doc.getString("category").orEmpty().ifBlank { "General" },
                description = doc.getString("description").orEmpty(),
                formulaText = doc.getString("formulaText").orEmpty(),
                pdfUrl = doc.getString("pdfUrl").orEmpty()
            )
        }.groupBy { it.category }.toSortedMap()
    }

    Scaffold(
        topBar = {
            TopAppBar(
                title = { Text("Formula Vault", fontWeight = FontWeight.Bold) },
                navigationIcon = {
                    IconButton(onClick = onBack) {
                        Icon(Icons.AutoMirrored.Filled.ArrowBack, contentDescription = "Back")
                    }
                }
            )
        },
        containerColor = if (isDark) Color(0xFF121212) else Color(0xFFF8F9FA)
    ) { padding ->
        val groups = formulas
        Box(modifier = Modifier.fillMaxSize().padding(padding), contentAlignment = Alignment.Center) {
            when {
                groups == null -> CircularProgressIndicator()
                groups.isEmpty() -> Text("No formulas uploaded yet", color = Color.Gray)
                else -> LazyColumn(modifier = Modifier.fillMaxSize().padding(horizontal = 16.dp)) {
                    groups.forEach { (category, list) ->
                        item {
                            Text(
                                category,
                                style = MaterialTheme.typography.titleMedium,
                                fontWeight = FontWeight.Bold,
                                color = MaterialTheme.colorScheme.primary,
                                modifier = Modifier.padding(top = 16.dp, bottom = 8.dp)
                            )
                        }
                        items(list) { formula ->
                            Card(
                                modifier = Modifier.fillMaxWidth().padding(bottom = 8.dp),
                                colors = CardDefaults.cardColors(
                                    containerColor = if (isDark) Color(0xFF2A2A2A) else Color.White
                                )
                            ) {
                                Column(modifier = Modifier.padding(16.dp)) {
                                    Text(formula.description, fontWeight = FontWeight.SemiBold, color = if (isDark) Color.White else Color.Black)
                                    Text(formula.formulaText, fontFamily = FontFamily.Monospace, color = if (isDark) Color.LightGray else Color.DarkGray)
                                    if (formula.pdfUrl.isNotBlank()) {
                                        TextButton(onClick = { onViewPdf(category, formula.pdfUrl) }) {
                                            Text("View Sheet")
                                        }
                                    }
                                }
                            }
                        }
                    }
                }
            }
        }
    }
}
