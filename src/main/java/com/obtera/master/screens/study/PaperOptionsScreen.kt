/*
 * Lists the exam papers for one subject, year and term, read once from the Firestore "exams"
 * collection, and offers paper, memo and explanation actions for each one. PaperOptionsScreen
 * keeps the paper list, a loading flag and an error text as remembered state. A launched effect
 * fills that state, and the body uses it to choose between a spinner, a message and the list. Each
 * list entry is drawn by PaperSection, which passes every action through
 * AdService.showRewardedInterstitialAd. The caller's callback runs only inside the lambda handed
 * to that ad call.
 */
package com.obtera.master.screens.study

import android.app.Activity
import android.widget.Toast
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.foundation.verticalScroll
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.ArrowBack
import androidx.compose.material.icons.filled.Help
import androidx.compose.material3.Button
import androidx.compose.material3.ButtonDefaults
import androidx.compose.material3.Card
import androidx.compose.material3.CardDefaults
import androidx.compose.material3.CircularProgressIndicator
import androidx.compose.material3.HorizontalDivider
import androidx.compose.material3.Icon
import androidx.compose.material3.IconButton
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Scaffold
import androidx.compose.material3.Text
import androidx.compose.material3.TopAppBar
import androidx.compose.material3.ExperimentalMaterial3Api
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import androidx.lifecycle.viewmodel.compose.viewModel
import com.obtera.master.firebase.FirebaseService
import com.obtera.master.model.User
import com.obtera.master.service.AdService
import com.obtera.master.util.SubjectUtil
import com.obtera.master.viewmodel.ProfileViewModel
import kotlinx.coroutines.tasks.await

@OptIn(ExperimentalMaterial3Api::class)
@Composable
fun PaperOptionsScreen(
	subject: String,
	year: String,
	term: String,
	onViewPaper: (String) -> Unit,
	onViewMemo: (String) -> Unit,
	onMasterExplain: (String, String) -> Unit,
	onBack: () -> Unit,
	profileViewModel: ProfileViewModel = viewModel()
) {
	// These three values drive the body. The spinner shows while isLoading is true. After that, an
	// empty list shows either loadError or the default message.
	var examPapers by remember { mutableStateOf<List<ExamResult>>(emptyList()) }
	var isLoading by remember { mutableStateOf(true) }
	var loadError by remember { mutableStateOf("") }
	val context = LocalContext.current

	// Keyed on Unit, so the query runs once when the screen enters composition. Later changes to
	// subject, year or term do not start it again.
	LaunchedEffect(Unit) {
		try {
			// Without a signed-in profile, a default User() is used, and its grade is what
			// getGradeId receives.
			val user = profileViewModel.currentUser ?: User()
			val sId = SubjectUtil.getSubjectId(subject)
			val gId = SubjectUtil.getGradeId(user.grade)

			// All four filters must match exactly. Year and term are trimmed first, so a term
			// passed as " Term 1" is queried as "Term 1".
			val snap = FirebaseService.firestore.collection("exams")
				.whereEqualTo("subjectId", sId)
				.whereEqualTo("gradeId", gId)
				.whereEqualTo("year", year.trim())
				.whereEqualTo("term", term.trim())
				.get()
				.await()

			// Missing fields fall back to defaults: paperNumber becomes "Paper 1" and the URLs
			// become empty strings. Sorting is plain string order, so "Paper 1" comes before
			// "Paper 2".
			examPapers =
				snap.documents.map { doc ->
					ExamResult(
						paperNumber = doc.getString("paperNumber") ?: "Paper 1",
						paperUrl = doc.getString("paperUrl") ?: "",
						memoUrl = doc.getString("memoUrl") ?: ""
					)
				}.sortedBy { it.paperNumber }
		} catch (e: Exception) {
			// This text replaces the default "No paper found" message in the empty-state branch
			// below.
			loadError = "Could not load papers: ${e.localizedMessage}"
		} finally {
			// This runs on success and on failure. After a failed query the list stays empty, so
			// the screen shows the failure instead of the "No paper found" message.
			isLoading = false
		}
	}

	Scaffold(
		topBar = {
			TopAppBar(
				title = {
					Text(
						"$subject ($year $term)",
						fontWeight = FontWeight.Bold
					)
				},
				navigationIcon = {
					IconButton(onClick = onBack) {
						Icon(Icons.Default.ArrowBack, contentDescription = "Back")
					}
				}
			)
		}
	) { padding ->
		if (isLoading) {
			Box(
				Modifier.fillMaxSize(),
				contentAlignment = Alignment.Center
			) {
				CircularProgressIndicator()
			}
		} else if (examPapers.isEmpty()) {
			Box(
				Modifier
					.fillMaxSize()
					.padding(padding),
				contentAlignment = Alignment.Center
			) {
				// An empty loadError means the query succeeded but matched no documents.
				Text(loadError.ifEmpty { "No paper found for this selection." }, color = Color.Gray)
			}
		} else {
			Column(
				Modifier
					.fillMaxSize()
					.padding(padding)
					.padding(horizontal = 24.dp)
					.verticalScroll(rememberScrollState()),
				horizontalAlignment = Alignment.CenterHorizontally,
				verticalArrangement = Arrangement.spacedBy(32.dp)
			) {
				// The spacers add extra room above the first section and below the last one. The
				// 32dp spacedBy gap applies between every child.
				Spacer(Modifier.height(16.dp))
				examPapers.forEach { result ->
					PaperSection(result, onViewPaper, onViewMemo, onMasterExplain, context as Activity)
				}
				Spacer(Modifier.height(32.dp))
			}
		}
	}
}

/**
 * Draws one paper's block: a title, paper and memo buttons, an explain card and a divider. The
 * callbacks and the Activity come from PaperOptionsScreen.
 */
@Composable
fun PaperSection(
	exam: ExamResult,
	onViewPaper: (String) -> Unit,
	onViewMemo: (String) -> Unit,
	onMasterExplain: (String, String) -> Unit,
	context: Activity
) {
	Column(
		Modifier.fillMaxWidth(),
		verticalArrangement = Arrangement.Top,
		horizontalAlignment = Alignment.Start
	) {
		Text(
			text = exam.paperNumber.uppercase(),
			modifier =
			Modifier.padding(
				bottom = 12.dp
			),
			color = MaterialTheme.colorScheme.primary,
			fontWeight = FontWeight.ExtraBold,
			style = MaterialTheme.typography.titleLarge
		)

		Button(
			onClick = {
				AdService.showRewardedInterstitialAd(context) {
					onViewPaper(exam.paperUrl)
				}
			},
			modifier = Modifier
				.fillMaxWidth()
				.height(56.dp),
			shape = RoundedCornerShape(12.dp)
		) {
			Text("VIEW PAPER", fontWeight = FontWeight.Bold)
		}

		Spacer(Modifier.height(12.dp))

		Button(
			onClick = {
				AdService.showRewardedInterstitialAd(context) {
					onViewMemo(exam.memoUrl)
				}
			},
			modifier = Modifier
				.fillMaxWidth()
				.height(56.dp),
			shape = RoundedCornerShape(12.dp),
			colors = ButtonDefaults.buttonColors(containerColor = MaterialTheme.colorScheme.secondary)
		) {
			Text("VIEW MEMO", fontWeight = FontWeight.Bold)
		}

		Spacer(Modifier.height(16.dp))

		Card(
			onClick = {
				Toast.makeText(context, "High-Value Feature: 60-second ad required (2x 30s).", Toast.LENGTH_LONG).show()
				// Two rewarded ads in a row before the explanation opens
				AdService.showRewardedInterstitialAd(context) {
					// The second ad is requested only from inside the first ad's lambda, so the
					// two run one after the other. onMasterExplain is reached only when both
					// lambdas fire, and it receives both the paper URL and the memo URL.
					AdService.showRewardedInterstitialAd(context) {
						onMasterExplain(exam.paperUrl, exam.memoUrl)
					}
				}
			},
			modifier = Modifier.fillMaxWidth(),
			colors = CardDefaults.cardColors(
				containerColor = MaterialTheme.colorScheme.primaryContainer.copy(alpha = 0.5f)
			)
		) {
			Row(
				Modifier.padding(16.dp),
				verticalAlignment = Alignment.CenterVertically
			) {
				Icon(Icons.Default.Help, null, tint = MaterialTheme.colorScheme.primary)
				Spacer(Modifier.width(16.dp))
				Text(
					"LET MASTER EXPLAIN ${exam.paperNumber}",
					color = MaterialTheme.colorScheme.onPrimaryContainer,
					fontWeight = FontWeight.Bold,
					style = MaterialTheme.typography.labelLarge
				)
			}
		}

		Spacer(Modifier.height(8.dp))
		// The faint divider separates this paper's block from the next one in the list.
		HorizontalDivider(thickness = 1.dp, color = Color.Gray.copy(alpha = 0.2f))
	}
}
