/*
 * Command-line runner ordered first (order 1) that runs after the Spring Boot context starts. Its
 * run method does nothing.
 */
package cn.dornetec.springboot.listener;

import org.springframework.boot.CommandLineRunner;
import org.springframework.core.annotation.Order;
import org.springframework.stereotype.Component;

@Component
@Order(value = 1)   // 指定执行顺序
public class DorneTecStartupListener implements CommandLineRunner {
    @Override
    public void run(String... args) throws Exception {
    	
    }
    
}
