/*
 * Spring MVC dispatcher servlet whose request handling is unchanged: both constructors and the
 * dispatch override pass straight through to the parent class.
 */
package cn.dornetec.springboot.init;

import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

import org.springframework.web.context.WebApplicationContext;
import org.springframework.web.servlet.DispatcherServlet;

public class DorneTecDispatcherServlet extends DispatcherServlet {  
	private static final long serialVersionUID = 1L; 
    
	public DorneTecDispatcherServlet(){
		super();
	}
	public DorneTecDispatcherServlet(WebApplicationContext context){
		super(context);
	}
    
    @Override
    protected void doDispatch(HttpServletRequest request, HttpServletResponse response)  
            throws Exception { 
    	 
    	// Handler lookup, interception and view rendering all happen in the inherited
    	// implementation; per-request logic added here runs before or after it.
    	super.doDispatch(request, response); 
    }  
}
