/*
 * Runtime-visible annotation placed on types to name their custom query resource.
 */
package cn.ixvodor.modules.springdata.jpa.annotation;

import java.lang.annotation.ElementType;
import java.lang.annotation.Retention;
import java.lang.annotation.RetentionPolicy;
import java.lang.annotation.Target;

/**
 * 标注类型对应的自定义查询资源名称
 */
@Target({ElementType.TYPE})
@Retention(RetentionPolicy.RUNTIME)
public @interface CustomQueryResources {
    // Defaults to an empty name when not given.
    String resourcesName() default "";
}
