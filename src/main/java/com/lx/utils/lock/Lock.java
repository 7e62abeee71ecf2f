/*
 * Runtime-retained method annotation carrying lock settings: lockTime, a key prefix, timetOut and
 * an error message, with defaults 60, empty, 300 and empty.
 */
package com.lx.utils.lock;

import java.lang.annotation.Documented;
import java.lang.annotation.ElementType;
import java.lang.annotation.Retention;
import java.lang.annotation.RetentionPolicy;
import java.lang.annotation.Target;

@Target(ElementType.METHOD)
@Retention(RetentionPolicy.RUNTIME)
@Documented
public @interface Lock {

	 int lockTime() default 60;  
	    
	 String keyPrex() default "";
	 
	 long timetOut() default 300 ; 
	 
	 String errorMessage() default "";

}
