// Stand-in for the Gemini SDK's request and response types (com.google.ai.client.generativeai.type;
// the model itself is one no package here can run): Content with a role and parts, the content { }
// builder, GenerateContentResponse.text and GenerationConfig.
package com.google.ai.client.generativeai.type

import android.graphics.Bitmap

interface Part

class TextPart(val text: String) : Part

class ImagePart(val image: Bitmap) : Part

class Content(val role: String? = "user", val parts: List<Part>) {
    class Builder {
        var role: String? = "user"
        val parts = mutableListOf<Part>()

        fun text(text: String) = apply { parts.add(TextPart(text)) }
        fun image(image: Bitmap) = apply { parts.add(ImagePart(image)) }
        fun part(part: Part) = apply { parts.add(part) }
        fun build() = Content(role, parts.toList())
    }
}

fun content(role: String? = "user", init: Content.Builder.() -> Unit): Content =
    Content.Builder().apply { this.role = role }.apply(init).build()

class GenerateContentResponse(val text: String?)

class GenerationConfig private constructor(val temperature: Float?, val topK: Int?, val topP: Float?, val maxOutputTokens: Int?) {
    class Builder {
        @JvmField var temperature: Float? = null
        @JvmField var topK: Int? = null
        @JvmField var topP: Float? = null
        @JvmField var maxOutputTokens: Int? = null

        fun build() = GenerationConfig(temperature, topK, topP, maxOutputTokens)
    }
}

fun generationConfig(init: GenerationConfig.Builder.() -> Unit): GenerationConfig = GenerationConfig.Builder().apply(init).build()
