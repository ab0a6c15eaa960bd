/*
 * Shows the premium benefits, one card per subscription plan priced from the store's product
 * details, and a status line for the purchase flow. PremiumViewModel supplies two state flows, the
 * loaded products and the purchase status, and the screen redraws whenever either one changes. A
 * tap on a plan hands the current Activity and the plan key to buyPlan. From then on the view
 * model's status decides which buttons are enabled and what the bottom line says.
 */
package com.obtera.master.screens.premium

import android.app.Activity
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.verticalScroll
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.CheckCircle
import androidx.compose.material3.Button
import androidx.compose.material3.Card
import androidx.compose.material3.CardDefaults
import androidx.compose.material3.ExperimentalMaterial3Api
import androidx.compose.material3.Icon
import androidx.compose.material3.IconButton
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Scaffold
import androidx.compose.material3.Text
import androidx.compose.material3.TopAppBar
import androidx.compose.material3.TopAppBarDefaults
import androidx.compose.runtime.Composable
import androidx.compose.runtime.collectAsState
import androidx.compose.runtime.getValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import androidx.lifecycle.viewmodel.compose.viewModel
import com.obtera.master.premiumtransactioncenter.PurchaseStatus
import com.obtera.master.ui.theme.MasterBlue
import com.obtera.master.util.AppState
import com.obtera.master.viewmodel.PremiumViewModel

@OptIn(ExperimentalMaterial3Api::class)
@Composable
fun PremiumScreen(onBack: () -> Unit) {
    // viewModel() returns the instance held by the nearest ViewModelStoreOwner, so products and
    // status outlive recomposition and configuration changes for as long as that owner lives.
    val viewModel: PremiumViewModel = viewModel()
    val products by viewModel.productDetails.collectAsState()
    val status by viewModel.purchaseStatus.collectAsState()
    // as? yields null when the context is not an Activity, and then a tap on a subscribe button
    // does nothing, because buyPlan is only called with a non-null Activity.
    val activity = LocalContext.current as? Activity
    val isDark = AppState.isDarkMode()
    val textColor = if (isDark) Color.White else Color.Black

    Scaffold(
        containerColor = if (isDark) Color(0xFF121212) else Color(0xFFF8F9FA),
        topBar = {
            TopAppBar(
                title = ComposableSingletonsPremiumScreenKt.titleText,
                navigationIcon = { IconButton(onClick = onBack, content = ComposableSingletonsPremiumScreenKt.backIcon) },
                colors = TopAppBarDefaults.topAppBarColors(containerColor = MasterBlue)
            )
        }
    ) { padding ->
        Column(modifier = Modifier.fillMaxSize().padding(padding).padding(16.dp).verticalScroll(rememberScrollState())) {
            // The benefit list is fixed and depends on neither the loaded products nor the plan
            // chosen.
            listOf("No ads", "Unlimited questions to Master", "Homework solver from a photo", "Document summaries", "Offline contents").forEach {
                Row(verticalAlignment = Alignment.CenterVertically, modifier = Modifier.padding(vertical = 4.dp)) {
                    Icon(Icons.Filled.CheckCircle, contentDescription = null, tint = MasterBlue)
                    Spacer(Modifier.width(8.dp))
                    Text(it, color = textColor)
                }
            }
            Spacer(Modifier.height(16.dp))
            // Each triple holds the plan key passed to buyPlan, the store product id matched
            // against productId for the price, and the card title. For example, "MONTHLY" is what
            // gets bought, while "master_premium_monthly" is what is looked up.
            listOf(Triple("MONTHLY", "master_premium_monthly", "Monthly"), Triple("YEARLY", "master_premium_yearly", "Yearly")).forEach { (plan, id, label) ->
                // The price is the store's; without its answer the plan cannot be bought.
                val price = products.find { it.productId == id }
                    ?.subscriptionOfferDetails?.firstOrNull()?.pricingPhases?.pricingPhaseList?.firstOrNull()?.formattedPrice
                Card(
                    modifier = Modifier.fillMaxWidth().padding(vertical = 6.dp),
                    colors = CardDefaults.cardColors(containerColor = if (isDark) Color(0xFF2A2A2A) else Color.White)
                ) {
                    Column(modifier = Modifier.padding(16.dp)) {
                        Text(label, style = MaterialTheme.typography.titleMedium, fontWeight = FontWeight.Bold, color = textColor)
                        Text(price ?: "Price unavailable", color = Color.Gray)
                        Spacer(Modifier.height(8.dp))
                        // The button is enabled only when a price was found and no purchase is in
                        // flight, so tapping again while the status is Processing cannot start a
                        // second purchase. Pending, Success, Cancelled and Error all leave it
                        // enabled.
                        Button(
                            onClick = { activity?.let { viewModel.buyPlan(it, plan) } },
                            enabled = price != null && status != PurchaseStatus.Processing,
                            modifier = Modifier.fillMaxWidth()
                        ) { Text("Subscribe $label") }
                    }
                }
            }
            Spacer(Modifier.height(16.dp))
            // Binding status to s lets the Error branch read message, because Kotlin cannot
            // smart-cast a delegated property. Idle has two texts, one for waiting on the products
            // and one for when they are already loaded.
            val statusText = when (val s = status) {
                PurchaseStatus.Idle -> if (products.isEmpty()) "Connecting to the store..." else "Choose a plan."
                PurchaseStatus.Processing -> "Processing your purchase..."
                PurchaseStatus.Pending -> "Your purchase is pending."
                PurchaseStatus.Success -> "Premium is active. Thank you!"
                PurchaseStatus.Cancelled -> "Purchase cancelled."
                is PurchaseStatus.Error -> s.message
            }
            // Only an error is drawn in red; every other status uses the theme's text color.
            Text(statusText, color = if (status is PurchaseStatus.Error) Color.Red else textColor)
        }
    }
}
