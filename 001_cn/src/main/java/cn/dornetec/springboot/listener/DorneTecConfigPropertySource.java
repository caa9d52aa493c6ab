/*
 * Spring property source named "DorneTecConfigCenter" that answers every lookup from the config
 * cache through DorneTecConfigCenterSource. A null result lets Spring go on to the next source.
 */
package cn.dornetec.springboot.listener;

import org.springframework.core.env.PropertySource;

public class DorneTecConfigPropertySource extends PropertySource<DorneTecConfigCenterSource>{

	public static final String RANDOM_SERVER_PORT_PROPERTY_SOURCE_NAME = "DorneTecConfigCenter";
	public DorneTecConfigPropertySource(){
		this(RANDOM_SERVER_PORT_PROPERTY_SOURCE_NAME);
	}
	public DorneTecConfigPropertySource(String name) {
		super(name, new DorneTecConfigCenterSource());
	}
	public DorneTecConfigPropertySource(String name, DorneTecConfigCenterSource source) {
		super(name, source);
	}
    @Override
	public Object getProperty(String propertyName) {
    	return this.getSource().getConfig(propertyName);
	}

}
