/*
 * When the environment-prepared event fires, a new config-center property source is put at the
 * front of the environment's sources. Values from the cache then take precedence over application
 * properties, system properties and environment variables with the same keys.
 */
package cn.dornetec.springboot.listener;

import org.springframework.boot.context.event.ApplicationEnvironmentPreparedEvent;
import org.springframework.context.ApplicationListener;
import org.springframework.core.env.ConfigurableEnvironment;

public class DorneTecEnvPreparedEventListener implements ApplicationListener<ApplicationEnvironmentPreparedEvent> {
   
	@Override
	public void onApplicationEvent(ApplicationEnvironmentPreparedEvent event) {
		ConfigurableEnvironment  environment = event.getEnvironment();
		DorneTecConfigPropertySource dorneTecConfigPropertySource= new DorneTecConfigPropertySource();
		environment.getPropertySources().addFirst(dorneTecConfigPropertySource); 
	}
	
	
}
