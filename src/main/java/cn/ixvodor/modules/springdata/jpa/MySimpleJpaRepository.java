/*
 * Adds dynamic native SQL and HQL queries on top of SimpleJpaRepository. Every query string first
 * goes through queryText, which replaces a key of the resource bundle named by
 * @CustomQueryResources with its stored text. nativeQuery, hqlQuery and mapQuery then build the
 * JPA query and bind named parameters. For paged methods, page() applies offset and limit, and the
 * total comes from a separate count query built from the same text and parameters. The bundle is
 * loaded once in the constructor and shared by all later calls.
 */
package cn.ixvodor.modules.springdata.jpa;

import java.io.Serializable;
import java.util.List;
import java.util.Map;
import java.util.ResourceBundle;

import javax.persistence.EntityManager;
import javax.persistence.Query;

import org.hibernate.query.NativeQuery;
import org.hibernate.transform.AliasToEntityMapResultTransformer;
import org.springframework.data.domain.Page;
import org.springframework.data.domain.PageImpl;
import org.springframework.data.domain.Pageable;
import org.springframework.data.jpa.repository.support.JpaEntityInformation;
import org.springframework.data.jpa.repository.support.SimpleJpaRepository;

import cn.ixvodor.modules.springdata.jpa.annotation.CustomQueryResources;

/**
 * Description:MyJpaRepository的实现,在SimpleJpaRepository之上执行动态原生SQL和HQL查询
 */
public class MySimpleJpaRepository<T, ID extends Serializable> extends SimpleJpaRepository<T, ID>
        implements MyJpaRepository<T, ID> {

    private final EntityManager entityManager;

    /**
     * Null when the repository interface has no annotation or names an empty bundle; then every
     * string is used as literal query text.
     */
    private final ResourceBundle queries;

    public MySimpleJpaRepository(JpaEntityInformation<T, ?> entityInformation, EntityManager entityManager,
            Class<?> repositoryInterface) {
        super(entityInformation, entityManager);
        this.entityManager = entityManager;
        CustomQueryResources resources = repositoryInterface.getAnnotation(CustomQueryResources.class);
        // getBundle throws MissingResourceException for an unknown bundle, so a wrong name fails
        // when the repository is built, not at query time.
        this.queries = resources == null || resources.resourcesName().isEmpty() ? null
                : ResourceBundle.getBundle(resources.resourcesName());
    }

    @Override
    public long countHqlResult(String hql, Map<String, Object> params) {
        // Strips a trailing order by, then replaces everything up to the first word "from" (any
        // case, across newlines). For example, "select c from Customer c where c.name <> :name
        // order by c.name" becomes "select count(*) from Customer c where c.name <> :name".
        String countHql = removeOrderBy(queryText(hql)).replaceFirst("(?is)^.*?\\bfrom\\b", "select count(*) from");
        return count(hqlQuery(countHql, params));
    }

    @Override
    public <E> List<E> findAllByNativeQuery(String sql, Map<String, Object> params, Class<E> elementType) {
        return nativeQuery(sql, params, elementType).getResultList();
    }

    @Override
    public List<Map<String, Object>> findAllByNativeQuery(String sql, Map<String, Object> params) {
        return mapQuery(sql, params).getResultList();
    }

    @Override
    public <E> Page<E> findPageByNativeQuery(String sql, Map<String, Object> params, Pageable page, Class<E> elementType) {
        // The count runs as its own query with the same parameters, so the total covers all
        // matching rows, not just this page.
        return page(nativeQuery(sql, params, elementType), page, countNativeQuery(sql, params));
    }

    @Override
    public Page<Map<String, Object>> findPageByNativeQuery(String sql, Map<String, Object> params, Pageable page) {
        return page(mapQuery(sql, params), page, countNativeQuery(sql, params));
    }

    @Override
    public <E> E findOneEntityByNativeQuery(String sql, Map<String, Object> params, Class<E> elementType) {
        return first(findAllByNativeQuery(sql, params, elementType));
    }

    @Override
    public Object findOneObjectByNativeQuery(String sql, Map<String, Object> params) {
        return first(findObjectsByNativeQuery(sql, params));
    }

    @Override
    public List<?> findObjectsByNativeQuery(String sql, Map<String, Object> params) {
        // Without an element type, each row comes back as an Object[] of its columns, or as a
        // single value when only one column is selected.
        return nativeQuery(sql, params, null).getResultList();
    }

    @Override
    public Page<?> findPageObjectsByNativeQuery(String sql, Map<String, Object> params, Pageable page) {
        return page(nativeQuery(sql, params, null), page, countNativeQuery(sql, params));
    }

    @Override
    public Map<String, Object> findOneMapByNativeQuery(String sql, Map<String, Object> params) {
        return first(findAllByNativeQuery(sql, params));
    }

    @Override
    public long countNativeQuery(String sql, Map<String, Object> params) {
        // Wraps the query as a derived table so the count works whatever the select list. For
        // example, "select * from Customer where name <> :name order by name" becomes "select
        // count(*) from (select * from Customer where name <> :name) count_query".
        return count(nativeQuery("select count(*) from (" + removeOrderBy(queryText(sql)) + ") count_query", params, null));
    }

    @Override
    public List<T> findAllByHql(String hql, Map<String, Object> params) {
        // Unchecked cast: the HQL must select entities of type T, or callers get a
        // ClassCastException when they read the elements.
        return (List<T>) findObjectsByHql(hql, params);
    }

    @Override
    public Page<T> findPageByHql(String hql, Map<String, Object> params, Pageable page) {
        return (Page<T>) findPageObjectsByHql(hql, params, page);
    }

    @Override
    public List<?> findObjectsByHql(String hql, Map<String, Object> params) {
        return hqlQuery(hql, params).getResultList();
    }

    @Override
    public Page<?> findPageObjectsByHql(String hql, Map<String, Object> params, Pageable page) {
        return page(hqlQuery(hql, params), page, countHqlResult(hql, params));
    }

    @Override
    public T findOneByHql(String hql, Map<String, Object> params) {
        return first(findAllByHql(hql, params));
    }

    @Override
    public void refresh(T entity) {
        entityManager.refresh(entity);
    }

    // A key of the @CustomQueryResources resource runs its stored query.
    private String queryText(String query) {
        // A string that is not a bundle key, or any string when there is no bundle, is returned
        // unchanged as the query itself.
        return queries != null && queries.containsKey(query) ? queries.getString(query) : query;
    }

    private Query nativeQuery(String sql, Map<String, Object> params, Class<?> elementType) {
        String text = queryText(sql);
        return bind(elementType == null ? entityManager.createNativeQuery(text)
                : entityManager.createNativeQuery(text, elementType), params);
    }

    private Query hqlQuery(String hql, Map<String, Object> params) {
        return bind(entityManager.createQuery(queryText(hql)), params);
    }

    private Query mapQuery(String sql, Map<String, Object> params) {
        // Unwraps to Hibernate's NativeQuery so each row becomes a map from column alias to value.
        // The key case is whatever the database reports.
        return nativeQuery(sql, params, null).unwrap(NativeQuery.class)
                .setResultTransformer(AliasToEntityMapResultTransformer.INSTANCE);
    }

    private static Query bind(Query query, Map<String, Object> params) {
        if (params != null) {
            // Each map entry must name a parameter present in the query, or JPA's setParameter
            // throws IllegalArgumentException. A null map binds nothing.
            params.forEach(query::setParameter);
        }
        return query;
    }

    // SQL Server refuses an order by in a derived table.
    private static String removeOrderBy(String query) {
        // Removes "order by" only when no ")" follows it, so an order by inside a closing subquery
        // is kept.
        return query.replaceFirst("(?is)\\s+order\\s+by\\s+[^)]*$", "");
    }

    private static long count(Query query) {
        // count(*) comes back as Integer, Long or BigInteger depending on the database, so it is
        // read through Number.
        return ((Number) query.getSingleResult()).longValue();
    }

    private static <R> Page<R> page(Query query, Pageable page, long total) {
        // Pageable's long offset is narrowed to int. For page 1 of size 1, the first result is row
        // 1.
        query.setFirstResult((int) page.getOffset()).setMaxResults(page.getPageSize());
        return new PageImpl<R>(query.getResultList(), page, total);
    }

    private static <R> R first(List<R> results) {
        // Returns null for no rows. Any rows after the first are ignored rather than treated as an
        // error.
        return results.isEmpty() ? null : results.get(0);
    }
}
