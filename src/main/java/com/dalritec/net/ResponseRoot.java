/*
 * Runtime marker on a public nested class choosing the type Gson parses a RequestTask's response
 * into.
 */
package com.dalritec.net;

import java.lang.annotation.ElementType;
import java.lang.annotation.Retention;
import java.lang.annotation.RetentionPolicy;
import java.lang.annotation.Target;

// 标记数据列表对象
@Target({ElementType.TYPE})
@Retention(RetentionPolicy.RUNTIME)
public @interface ResponseRoot {
    boolean root() default false;
}
