/*
 * Builds an unchecked exception whose message names a label template document and the failure
 * reason, flattened into one plain-text line.
 */
package org.valdano.warehouse.core

/**
 * Thrown when a label template Document can't be rendered. The message names
 * the document and asks for the template to be updated and uploaded again.
 */
class LabelTemplateException extends RuntimeException {

    LabelTemplateException(Document document, Throwable cause) {
        // The cause's message becomes the reason, and the cause is kept.
        super(describe(document, cause?.message), cause)
    }

    LabelTemplateException(Document document, String reason) {
        super(describe(document, reason))
    }

    private static String describe(Document document, String reason) {
        String label = "Label template '${clean(document?.name)}'" +
                (document?.documentNumber ? " (${clean(document.documentNumber)})" : '')
        return "${label} can't be rendered: ${clean(reason)}. Update the template and upload it again."
    }

    // Collapses line breaks and tabs into spaces and drops markup characters,
    // so the message stays single-line plain text.
    private static String clean(String text) {
        // For example, "bad\n<x>" becomes "bad x".
        text?.replaceAll(/[\r\n\t]+/, ' ')?.replaceAll(/[<>"'&]/, '')
    }
}
