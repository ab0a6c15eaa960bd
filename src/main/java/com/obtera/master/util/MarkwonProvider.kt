/*
 * Builds and caches one Markwon renderer per theme that handles Markdown tables, images, code
 * blocks and LaTeX math. get picks the light or dark slot, builds the renderer on first use with
 * theme colours and then reuses it. Two private inline processors turn dollar-delimited and
 * backslash-delimited math into JLatexMathNode nodes and run before the default escape handler.
 */
package com.obtera.master.util

import android.content.Context
import android.graphics.Color
import android.util.Log
import io.noties.markwon.AbstractMarkwonPlugin
import io.noties.markwon.Markwon
import io.noties.markwon.MarkwonPlugin
import io.noties.markwon.ext.latex.JLatexMathNode
import io.noties.markwon.ext.latex.JLatexMathPlugin
import io.noties.markwon.ext.tables.TablePlugin
import io.noties.markwon.ext.tables.TableTheme
import io.noties.markwon.image.ImagesPlugin
import io.noties.markwon.image.glide.GlideImagesPlugin
import io.noties.markwon.inlineparser.BackslashInlineProcessor
import io.noties.markwon.inlineparser.InlineProcessor
import io.noties.markwon.inlineparser.MarkwonInlineParserPlugin
import io.noties.markwon.syntax.Prism4jThemeDarkula
import io.noties.markwon.syntax.SyntaxHighlightPlugin
import io.noties.prism4j.GrammarLocator
import io.noties.prism4j.Prism4j
import org.commonmark.node.Node
import java.util.regex.Pattern

object MarkwonProvider {

    /**
     * Each renderer is built from the Context of the first call for its theme. Later contexts are
     * not used.
     */
    private var markwonLight: Markwon? = null
    private var markwonDark: Markwon? = null

    /**
     * isDark defaults to AppState.isDarkMode, read at call time, so after a theme switch the other
     * slot is used or built.
     */
    fun get(context: Context, isDark: Boolean = AppState.isDarkMode): Markwon {
        val cached = if (isDark) markwonDark else markwonLight
        if (cached != null) return cached

        val prism4j = Prism4j(object : GrammarLocator {
            override fun languages(): Set<String> = emptySet()
            override fun grammar(prism4j: Prism4j, name: String): Prism4j.Grammar? = null
        })

        val borderColor = if (isDark) Color.WHITE else Color.BLACK
        val tableTheme = TableTheme.Builder()
            .tableBorderColor(borderColor)
            .tableCellPadding(16)
            .tableBorderWidth(2)
            .build()

        val mainTextColor = if (isDark) Color.WHITE else Color.BLACK

        // 36f and 44f go to JLatexMathPlugin.create as the inline and block math text sizes.
        val instance = Markwon.builder(context)
            .usePlugin(MarkwonInlineParserPlugin.create())
            .usePlugin(TablePlugin.create(tableTheme))
            .usePlugin(JLatexMathPlugin.create(
                36f,
                44f
            ) { builder ->
                builder.inlinesEnabled(true)
                builder.blocksEnabled(true)
                // Math text takes mainTextColor: white on dark, black on light.
                builder.theme().inlineTextColor(mainTextColor)
                builder.theme().blockTextColor(mainTextColor)
                // If a LaTeX block fails, log it instead of crashing
                builder.errorHandler { latex, e -> 
                    Log.e("MarkwonMath", "Failed to render LaTeX: $latex", e)
                    null
                }
            })
            .usePlugin(object : AbstractMarkwonPlugin() {
                override fun configure(registry: MarkwonPlugin.Registry) {
                    // The default backslash (escape) processor always yields a node, so it goes
                    // after the LaTeX one and only handles what is not math.
                    registry.require(MarkwonInlineParserPlugin::class.java)
                        .factoryBuilder()
                        .excludeInlineProcessor(BackslashInlineProcessor::class.java)
                        .addInlineProcessor(SingleDollarInlineProcessor())
                        .addInlineProcessor(BackslashLatexProcessor())
                        .addInlineProcessor(BackslashInlineProcessor())
                }
            })
            .usePlugin(ImagesPlugin.create())
            .usePlugin(GlideImagesPlugin.create(context))
            .usePlugin(SyntaxHighlightPlugin.create(prism4j, Prism4jThemeDarkula.create()))
            .build()
            
        // The renderer is stored in the slot that matches isDark, so the next call for that theme
        // returns it at once.
        if (isDark) markwonDark = instance else markwonLight = instance
        return instance
    }

    // Processor for single dollar $
    private class SingleDollarInlineProcessor : InlineProcessor() {
        /**
         * The pattern is anchored at the current position. The body needs at least one character
         * with no dollar or line break, and the lazy quantifier stops at the first closing dollar:
         * "$x^2$ and $y$" matches only "$x^2$".
         */
        private val re = Pattern.compile("^\\$([^\\$\\n\\r]+?)\\$")
        override fun specialCharacter(): Char = '$'
        override fun parse(): Node? {
            val match = match(re) ?: return null
            val node = JLatexMathNode()
            // Strips both delimiters: "$x^2$" becomes "x^2". When nothing matches, the null above
            // leaves the '$' to other processors.
            node.latex(match.substring(1, match.length - 1))
            return node
        }
    }

    // Processor for backslash LaTeX: \(...\), \[...\], \langle...\rangle, \begin{...}...\end{...}
    private class BackslashLatexProcessor : InlineProcessor() {
        private val parenRe = Pattern.compile("(?s)^\\\\\\((.+?)\\\\\\)")
        private val bracketRe = Pattern.compile("(?s)^\\\\\\[(.+?)\\\\\\]")
        private val langleRe = Pattern.compile("(?s)^\\\\langle([\\s\\S]+?)\\\\rangle")
        /**
         * \1 requires the \end name to equal the \begin name. "\begin{align*}...\end{align*}"
         * matches, but a mismatched \end does not.
         */
        private val beginRe = Pattern.compile("(?s)^\\\\begin\\{([a-zA-Z*]+)\\}([\\s\\S]+?)\\\\end\\{\\1\\}")

        override fun specialCharacter(): Char = '\\'

        override fun parse(): Node? {
            // Try \(...\)
            var latex = match(parenRe)
            if (latex != null) {
                // Drops the two-character delimiters on each side: "\(a+b\)" gives "a+b".
                return createNode(latex.substring(2, latex.length - 2))
            }
            // Try \[...\]
            latex = match(bracketRe)
            if (latex != null) {
                return createNode(latex.substring(2, latex.length - 2))
            }
            // Try \langle...\rangle
            latex = match(langleRe)
            if (latex != null) {
                // The \langle and \begin matches keep their delimiters because those are LaTeX
                // commands the math renderer reads itself.
                return createNode(latex)
            }
            // Try \begin{...}...\end{...}
            latex = match(beginRe)
            if (latex != null) {
                return createNode(latex)
            }
            // Null lets the re-added BackslashInlineProcessor handle ordinary escapes such as \*.
            return null
        }

        private fun createNode(latex: String): Node {
            val node = JLatexMathNode()
            node.latex(latex)
            return node
        }
    }
}
