package org.valdano.warehouse

import org.springframework.boot.SpringApplication
import org.springframework.boot.autoconfigure.SpringBootApplication
import org.springframework.context.annotation.Import
import org.valdano.warehouse.core.LabelTemplateCheckService

/**
 * Starts the application; the stored label templates are checked once it is ready.
 */
@SpringBootApplication
@Import(LabelTemplateCheckService)
class Application {
    static void main(String[] args) {
        SpringApplication.run(Application, args)
    }
}
