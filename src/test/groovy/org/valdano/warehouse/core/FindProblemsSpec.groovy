/*
 * Feeds template texts straight to LabelTemplateCheckService.findProblems and expects the exact
 * list of problem messages in order, with an empty list for a template it accepts.
 */
package org.valdano.warehouse.core

import spock.lang.Specification
import spock.lang.Unroll

class FindProblemsSpec extends Specification {

    LabelTemplateCheckService service = new LabelTemplateCheckService()

    /**
     * Each where row runs as its own test, named from its contents and problems.
     */
    @Unroll
    def "#contents gives #problems"() {
        expect:
        service.findProblems(contents) == problems

        where:
        contents                                       | problems
        null                                           | ['it has no file contents']
        '^XA<% x %><g:if>^XZ'                          | ['it uses GSP tags (<% %> or <g:...>)']
        '${product?.name}'                             | ['${product?.name} uses ?. (write ${a.b} instead)']
        '${product.name.toUpperCase()}'                | ['${product.name.toUpperCase()} is an expression; only ${name.property} paths are supported']
        '${class.name}${product.class}'                | ["\${class.name} reads 'class', which label templates cannot use",
                                                          "\${product.class} reads 'class', which label templates cannot use"]
        '${order.id}${order.id}'                       | ["\${order.id} reads 'order', which label templates cannot use (allowed: items, product)"]
        '${ product.name :-N/A}$${bad()}${items[0].name}' | []
    }
}
