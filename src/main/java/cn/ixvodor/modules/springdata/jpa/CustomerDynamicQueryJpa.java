/*
 * Declares dynamic query operations that run HQL or native SQL with a parameter map and return
 * lists, pages, single results or counts. Variants with a Class argument shape rows into that
 * element type, those without return maps or raw objects, and HQL methods typed T return the
 * repository's entity type.
 */
package cn.ixvodor.modules.springdata.jpa;

import java.util.List;
import java.util.Map;

import org.springframework.data.domain.Page;
import org.springframework.data.domain.Pageable;

/**
 *
 * Description:自定义动态查询扩展
 */
public interface CustomerDynamicQueryJpa<T> {
 
    /**
     * Counts the rows an HQL query yields, with the same parameter map the query uses.
     */
    long countHqlResult(String hql, Map<String, Object> params);

    <E> List<E> findAllByNativeQuery(String sql, Map<String, Object> params, Class<E> elementType);

    /**
     * Untyped variant: each row comes back as a map instead of an instance of a given class.
     */
    List<Map<String, Object>> findAllByNativeQuery(String sql, Map<String, Object> params);

    <E> Page<E> findPageByNativeQuery(String sql, Map<String, Object> params, Pageable page,Class<E> elementType);

    Page<Map<String, Object>> findPageByNativeQuery(String sql, Map<String, Object> params, Pageable page);

    <E> E findOneEntityByNativeQuery(String sql, Map<String, Object> params, Class<E> elementType);

    Object findOneObjectByNativeQuery(String sql, Map<String, Object> params);

    List<?> findObjectsByNativeQuery(String sql, Map<String, Object> params);

    Page<?> findPageObjectsByNativeQuery(String sql, Map<String, Object> params, Pageable page);

    Map<String, Object> findOneMapByNativeQuery(String sql, Map<String, Object> params);

    long countNativeQuery(String sql, Map<String, Object> params);

    /**
     * Results are the repository's own entity type T.
     */
    List<T> findAllByHql(String hql, Map<String, Object> params);

    Page<T> findPageByHql(String hql, Map<String, Object> params, Pageable page);

    List<?> findObjectsByHql(String hql, Map<String, Object> params);

    Page<?> findPageObjectsByHql(String hql, Map<String, Object> params, Pageable page);

    T findOneByHql(String hql, Map<String, Object> params);

    /**
     * Reloads the given entity's state.
     */
    void refresh(T entity);
}
