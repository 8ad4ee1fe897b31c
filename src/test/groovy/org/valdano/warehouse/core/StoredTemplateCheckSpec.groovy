/*
 * Runs LabelTemplateCheckService inside a booted Spring context against an in-memory database,
 * storing documents and reading what the service returns or logs. Setup attaches an in-memory
 * appender to the service's logger. Cleanup detaches it and deletes every stored document and
 * type, so each feature starts with empty tables and an empty log.
 */
package org.valdano.warehouse.core

import ch.qos.logback.classic.Logger
import ch.qos.logback.classic.spi.ILoggingEvent
import ch.qos.logback.core.read.ListAppender
import org.slf4j.LoggerFactory
import org.springframework.beans.factory.annotation.Autowired
import org.springframework.boot.SpringApplication
import org.springframework.boot.context.event.ApplicationReadyEvent
import org.springframework.boot.test.context.SpringBootTest
import org.springframework.context.ConfigurableApplicationContext
import spock.lang.Specification

/**
 * Points the datasource at a private in-memory H2 database, so the stored rows last only as long
 * as the test run.
 */
@SpringBootTest(properties = 'spring.datasource.url=jdbc:h2:mem:check')
class StoredTemplateCheckSpec extends Specification {

    @Autowired
    ConfigurableApplicationContext context

    @Autowired
    LabelTemplateCheckService service

    ListAppender<ILoggingEvent> logged = new ListAppender<>()

    def setup() {
        // A Logback appender drops events until it is started.
        logged.start()
        (LoggerFactory.getLogger(LabelTemplateCheckService) as Logger).addAppender(logged)
    }

    def cleanup() {
        (LoggerFactory.getLogger(LabelTemplateCheckService) as Logger).detachAppender(logged)
        // Documents go first because each one references a DocumentType; the flush on the last
        // delete pushes both deletions before the transaction ends.
        Document.withNewTransaction {
            Document.list()*.delete()
            DocumentType.list()*.delete(flush: true)
        }
    }

    private static Document store(DocumentCode code, String name, String number, String contents) {
        Document.withNewTransaction {
            // Reuses the type row for a code if one exists, so several documents of one code share
            // it.
            DocumentType type = DocumentType.findByDocumentCode(code) ?: new DocumentType(documentCode: code).save()
            new Document(name: name, documentNumber: number, fileContents: contents?.getBytes('UTF-8'),
                    documentType: type).save(flush: true, failOnError: true)
        }
    }

    def "the startup check logs a warning per problem and the count"() {
        given:
        store(DocumentCode.ZEBRA_TEMPLATE, 'Bin label', 'LBL-1', '^XA^FD${product.code?.trim()}^FS^FD${order.id}^FS^XZ')

        when:
        context.publishEvent(new ApplicationReadyEvent(new SpringApplication(), [] as String[], context, null))

        then:
        logged.list*.formattedMessage == [
                "Label template 'Bin label' (LBL-1) cannot be rendered: \${product.code?.trim()} uses ?. (write \${a.b} instead). Update the template and upload it again.",
                "Label template 'Bin label' (LBL-1) cannot be rendered: \${order.id} reads 'order', which label templates cannot use (allowed: items, product). Update the template and upload it again.",
                'Checked the stored label templates: 2 problem(s) found']
    }

    def "a failing check is logged and startup goes on"() {
        given:
        LabelTemplateCheckService failing = Spy(LabelTemplateCheckService) {
            // Stubs only the stored-template query to throw, so the handler's own error logging is
            // what gets tested; the null event shows the handler is expected not to touch the
            // event.
            checkStoredTemplates() >> { throw new IllegalStateException('database is down') }
        }

        when:
        failing.onApplicationEvent(null)

        then:
        noExceptionThrown()
        logged.list*.formattedMessage == ['Could not check the stored label templates: database is down']
    }

    def "only Zebra templates are checked and each is named by its number or id"() {
        given:
        store(DocumentCode.ZEBRA_TEMPLATE, 'Numbered', 'LBL-2', '^FX' * 100 + '${1 + 1}')
        Document unnumbered = store(DocumentCode.ZEBRA_TEMPLATE, 'Unnumbered', null, '${order.id}')
        store(DocumentCode.ZEBRA_TEMPLATE, 'Empty', 'LBL-3', null)
        store(DocumentCode.IMAGE, 'Logo', 'IMG-1', '${order.id}')

        expect:
        service.checkStoredTemplates()*.replaceFirst(/: .*/, '') as Set == [
                "Label template 'Numbered' (LBL-2) cannot be rendered",
                "Label template 'Unnumbered' (${unnumbered.id}) cannot be rendered"] as Set
    }

    def "with no Zebra template type stored nothing is reported"() {
        given:
        store(DocumentCode.IMAGE, 'Logo', 'IMG-1', '${order.id}')

        expect:
        service.checkStoredTemplates() == []
    }
}
