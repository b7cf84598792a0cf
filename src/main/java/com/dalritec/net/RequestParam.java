/*
 * Field-level runtime annotation marking which fields declared by a RequestTask subclass become
 * parameters, uploaded files or the Authorization header.
 */
package com.dalritec.net;

import java.lang.annotation.ElementType;
import java.lang.annotation.Retention;
import java.lang.annotation.RetentionPolicy;
import java.lang.annotation.Target;

// 注意针对数据格式传递类型为Jsonbject请求格式（Authorization字段）
@Target({ElementType.FIELD})
@Retention(RetentionPolicy.RUNTIME)
public @interface RequestParam {
    String name() default "";   //上传文件时字段值以file://开头，多个文件分号（;）分隔

    boolean must() default false;
}
