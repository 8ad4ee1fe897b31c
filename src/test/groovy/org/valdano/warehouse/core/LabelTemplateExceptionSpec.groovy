/*
 * Checks the message LabelTemplateException builds from a Document plus either a reason text or a
 * cause.
 */
package org.valdano.warehouse.core

import spock.lang.Specification

class LabelTemplateExceptionSpec extends Specification {

    def "a cause's message becomes the reason and the cause is kept"() {
        given:
        IOException cause = new IOException('bad byte')

        when:
        LabelTemplateException e = new LabelTemplateException(new Document(name: 'Bin', documentNumber: 'LBL-1'), cause)

        then:
        e.message == "Label template 'Bin' (LBL-1) can't be rendered: bad byte. Update the template and upload it again."
        // The is call compares identity, so the same exception object must be kept as the cause.
        e.cause.is(cause)
    }

    /**
     * Line breaks and tabs become one space and quotes, angle brackets and ampersands are dropped:
     * 'Bin\r\n"A"' becomes 'Bin A' and '<LBL>\t&1' becomes 'LBL 1'.
     */
    def "name, number and reason are cleaned to one plain line, and a missing number is left out"() {
        expect:
        new LabelTemplateException(new Document(name: name, documentNumber: number), 'bad\n\t<x>').message ==
                "Label template ${shown} can't be rendered: bad x. Update the template and upload it again."

        where:
        name          | number       || shown
        'Bin\r\n"A"'  | null         || "'Bin A'"
        'Bin'         | '<LBL>\t&1'  || "'Bin' (LBL 1)"
    }
}
