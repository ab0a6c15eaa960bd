package com.obtera.master.screens.study

import androidx.compose.runtime.Composable
import com.obtera.master.screens.notebook.NotebookContent
import com.obtera.master.viewmodel.ProfileViewModel

/**
 * The study hub's notebook: the same body as the notebook tab, with a back arrow, and new notes
 * filed under the subject chosen in the hub.
 */
@Composable
fun NotebookScreen(onBack: () -> Unit, profileViewModel: ProfileViewModel) {
    NotebookContent(onBack = onBack, subject = profileViewModel.selectedStudySubject)
}
