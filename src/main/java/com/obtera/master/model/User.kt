package com.obtera.master.model

/**
 * One learner's users/{uid} document. Every field has a default so Firestore can rebuild it with
 * the no-arg constructor, and so UserRepository.updateUser's full set() keeps the premium fields
 * that PremiumRepository and AiRepository write with update().
 */
data class User(
    // DeveloperLoginScreen passes these five by position.
    val uid: String = "",
    val name: String = "",
    val email: String = "",
    val phone: String = "",
    val loginType: String = "",
    // Onboarding: "High School" or "University"; screens branch on schoolType.
    val learningType: String = "",
    val schoolType: String = "",
    val educationLevel: String = "",
    // High school
    val grade: String = "",
    val highLevelSubject: String = "",
    val fal: String = "",
    val homeLanguage: String = "",
    val firstAdditionalLanguage: String = "",
    val subjects: List<String> = emptyList(),
    // University
    val varsityName: String = "",
    val faculty: String = "",
    val level: String = "",
    val courseName: String = "",
    val studentNumber: String = "",
    val modules: List<String> = emptyList(),
    val programme: String = "",
    val qualification: String = "",
    val studentId: String = "",
    val graduationYear: String = "",
    val currentTerm: List<String> = emptyList(),
    val pastTerms: List<String> = emptyList(),
    val enrolledCourses: List<String> = emptyList(),
    val completedCourses: List<String> = emptyList(),
    // Plan and feature flags, as PremiumRepository's upgrade and downgrade write them.
    val premium: Boolean = false,
    val subscriptionType: String = "",
    val subscriptionExpiry: Long = 0L,
    val adsEnabled: Boolean = true,
    val offlineMode: Boolean = false,
    val unlimitedAi: Boolean = false,
    val imageHomeworkSolver: Boolean = false,
    val pdfSummarizer: Boolean = false,
    val teacherVideos: Boolean = false,
    val voiceExplanations: Boolean = false,
    val cloudSync: Boolean = false,
    // AiRepository writes an Int and PremiumRepository reads it back with getLong.
    val dailyAiQuestions: Long = 0L
)
