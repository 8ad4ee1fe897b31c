/*
 * At startup, finds every stored document whose type carries the Zebra template code, decodes its
 * bytes as UTF-8 and scans the text for constructs the label renderer rejects. findProblems does
 * the scanning and needs no database, so it works on any string. checkStoredTemplates wraps each
 * problem in a message naming the document, and onApplicationEvent logs those messages. Nothing is
 * written back.
 */
package org.valdano.warehouse.core

import grails.gorm.transactions.Transactional
import groovy.util.logging.Slf4j
import java.nio.charset.StandardCharsets
import org.springframework.boot.context.event.ApplicationReadyEvent
import org.springframework.context.ApplicationListener

/**
 * Checks the label templates that are stored in the database to see if they can
 * be rendered, so broken templates are reported before anyone tries to use them.
 *
 * At startup, every template that is saved in the database is checked, and
 * a warning is logged for each problem that is found.
 *
 * This class never changes anything; it only reports what it finds.
 */
@Slf4j
class LabelTemplateCheckService implements ApplicationListener<ApplicationReadyEvent> {

    // Matches a ${...} placeholder that is not escaped by a preceding $; group 0 is
    // the whole placeholder, group 1 is what is between the braces (including any
    // default value, e.g. ${product.name:-N/A})
    private static final String EXPRESSION = '(?<!\\$)\\$\\{([^}]*)\\}'
    /**
     * Shares the path pattern with BeanPropertyTemplateService, so this check accepts the same
     * placeholder shapes it does.
     */
    private static final String PROPERTY_PATH = BeanPropertyTemplateService.PROPERTY_PATH
    /**
     * For ${product.name:-N/A} only product.name is checked.
     */
    private static final String DEFAULT_VALUE_SEPARATOR = ":-"
    /**
     * Every segment of a path is checked against this set, not only the root, so ${product.class}
     * is caught too.
     */
    private static final Set<String> BLOCKED_PROPERTIES = [
            "class", "metaClass", "properties", "domainClass", "constraints", "mapping", "errors"
    ] as Set<String>

    /**
     * Logs a warning for each problem with the templates that are stored in the
     * database when the application starts up
     */
    @Override
    void onApplicationEvent(ApplicationReadyEvent event) {
        try {
            // Each warning is logged on its own line, followed by one summary count, so zero
            // problems still leaves a log entry.
            List warnings = checkStoredTemplates()
            warnings.each { String warning -> log.warn(warning) }
            log.info("Checked the stored label templates: ${warnings.size()} problem(s) found")
        } catch (Exception e) {
            // Failures are only logged, so startup goes on
            log.warn("Could not check the stored label templates: ${e.message}", e)
        }
    }

    /**
     * Checks all of the label templates that are saved in the database
     *
     * @return a warning for each problem in a stored template
     */
    @Transactional(readOnly = true)
    List<String> checkStoredTemplates() {
        // With no template types found, no document query is run and the result is empty.
        List templateTypes = DocumentType.findAllByDocumentCode(DocumentCode.ZEBRA_TEMPLATE)
        List templates = templateTypes ? Document.findAllByDocumentTypeInList(templateTypes) : []
        return templates.collectMany { Document document ->
            String contents = document.fileContents ? new String(document.fileContents, StandardCharsets.UTF_8) : ""
            // Empty or missing bytes become "", so the null branch of findProblems is only reached
            // by direct callers.
            return findProblems(contents).collect { String problem ->
                "Label template '${document.name}' (${document.documentNumber ?: document.id}) cannot be rendered: ${problem}. " +
                    "Update the template and upload it again."
            }
        }
    }

    /**
     * Checks the contents of a template and reports anything that would stop
     * it from being rendered
     *
     * @param contents the raw contents of the template
     * @return a list of problems that were found (empty list means that the
     *         template can be rendered)
     */
    List<String> findProblems(String contents) {
        List<String> problems = []
        // A null input is reported as a single problem and checked no further.
        if (contents == null) {
            problems << "it has no file contents"
            return problems
        }

        // GSP tags are not supported in a label template
        if (contents =~ /<%|<g:/) {
            // A plain find, so one such tag anywhere in the text is enough to report this once.
            problems << "it uses GSP tags (<% %> or <g:...>)"
        }

        // Check each of the pieces of the template that are filled in at render time
        (contents =~ EXPRESSION).each { List<String> expressionMatch ->
            String placeholder = expressionMatch[0]
            String expression = expressionMatch[1]

            // Look at the property path only, the default value is not checked
            int separatorIndex = expression.indexOf(DEFAULT_VALUE_SEPARATOR)
            // Trimming makes ${ product.name :-N/A} check as product.name.
            expression = (separatorIndex >= 0 ? expression.substring(0, separatorIndex) : expression).trim()

            // The safe navigation operator is not supported
            if (expression.contains("?.")) {
                problems << "${placeholder} uses ?. (write \${a.b} instead)".toString()
                // Returning from the closure moves on to the next placeholder, so each placeholder
                // yields at most one problem.
                return
            }
            // Anything other than a property path (method calls, operators, etc) is rejected
            if (!(expression ==~ PROPERTY_PATH)) {
                problems << "${placeholder} is an expression; only \${name.property} paths are supported".toString()
                return
            }
            // Index suffixes are dropped before the name checks: items[0].name gives items and
            // name, with items as the root.
            List names = expression.tokenize('.').collect { it.replaceFirst(/\[.*/, "") }
            String root = names[0]
            // None of the names in the path may be a blocked property
            String blocked = names.find { BLOCKED_PROPERTIES.contains(it) }
            if (blocked) {
                problems << "${placeholder} reads '${blocked}', which label templates cannot use".toString()
                return
            }
            // The root has to be one of the names that are bound when rendering
            if (!(BeanPropertyTemplateService.ALLOWED_BINDING_NAMES.contains(root))) {
                problems << ("${placeholder} reads '${root}', which label templates cannot use " +
                    "(allowed: ${BeanPropertyTemplateService.ALLOWED_BINDING_NAMES.sort().join(', ')})").toString()
            }
        }

        // The same bad placeholder used twice yields identical messages; unique keeps the first of
        // each, in order.
        return problems.unique()
    }
}
