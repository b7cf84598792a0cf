/*
 * Class-level runtime annotation that RequestTask reads by reflection to choose the request's url,
 * its method string and the body's data type.
 */
package com.dalritec.net;

import java.lang.annotation.ElementType;
import java.lang.annotation.Retention;
import java.lang.annotation.RetentionPolicy;
import java.lang.annotation.Target;

/**
 * 请求注解
 * dataType 请求数据类型表单还是纯数据
 * netType 网络请求类型
 * type请求方式
 * url请求地址
 */
@Target({ElementType.TYPE})
@Retention(RetentionPolicy.RUNTIME)
public @interface RequestConfig {
    HttpRequest.DataType dataType() default HttpRequest.DataType.TYPE1_FORM;

    HttpRequest.NetType netType() default HttpRequest.NetType.HTTP;

    String type() default "get";

    String url() default "";
}
