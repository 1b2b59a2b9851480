package cn.ixvodor.modules.springdata.jpa;

import java.io.Serializable;

import org.springframework.data.jpa.repository.JpaRepository;
import org.springframework.data.repository.NoRepositoryBean;

/**
 * Description: 继承JpaRepository和自定义动态查询的CustomerDynamicQueryJpa
 */

@NoRepositoryBean
public interface MyJpaRepository<T, ID extends Serializable> extends JpaRepository<T, ID>, CustomerDynamicQueryJpa<T> {
}
