/*
 * Runs each repository method against a real Hibernate session factory that maps a single Customer
 * entity. Each test gets a fresh EntityManager and repository from MyJpaRepositoryFactory. Before
 * each test, a transaction is opened and three customers (Ann, Bob, Cy) are inserted; the
 * transaction is rolled back afterwards, so every test starts from the same rows.
 */
package cn.ixvodor.modules.springdata.jpa;

import static org.junit.Assert.*;

import java.sql.Types;
import java.util.*;

import javax.persistence.*;

import org.hibernate.annotations.Nationalized;
import org.hibernate.cfg.Configuration;
import org.junit.*;
import org.springframework.aop.framework.AopProxyUtils;
import org.springframework.data.domain.*;
import org.springframework.data.jpa.repository.JpaRepository;
import org.springframework.data.jpa.repository.support.SimpleJpaRepository;

import cn.ixvodor.modules.springdata.jpa.annotation.CustomQueryResources;
import cn.ixvodor.modules.springdata.jpa.hibernate.dialect.SqlServer2008Dialect;

public class MySimpleJpaRepositoryTest {

    /**
     * The entity name is also the table name used in the native SQL below.
     */
    @Entity(name = "Customer")
    public static class Customer {
        @Id @GeneratedValue Long id;
        @Nationalized String name;
    }

    public interface CustomerRepository extends MyJpaRepository<Customer, Long> {
    }

    /**
     * The "customer-queries" bundle must define the keys nameByName and othersByName used in
     * runsNamedQueries.
     */
    @CustomQueryResources(resourcesName = "customer-queries")
    public interface NamedQueryRepository extends MyJpaRepository<Customer, Long> {
    }

    public interface PlainRepository extends JpaRepository<Customer, Long> {
    }

    /**
     * Built once and shared, since building a session factory is costly. Only the entity manager
     * is per test.
     */
    private static final EntityManagerFactory FACTORY = new Configuration().addAnnotatedClass(Customer.class)
            .buildSessionFactory();
    private final EntityManager em = FACTORY.createEntityManager();
    private final CustomerRepository repo = new MyJpaRepositoryFactory(em).getRepository(CustomerRepository.class);
    private final Map<String, Object> bob = Collections.singletonMap("name", "Bob");

    @Before
    public void save() {
        em.getTransaction().begin();
        for (String name : new String[] {"Ann", "Bob", "Cy"}) {
            Customer c = new Customer();
            c.name = name;
            repo.save(c);
        }
        // Flush writes the inserts inside the open transaction, so native SQL and counts see the
        // three rows.
        em.flush();
    }

    @After
    public void rollback() {
        em.getTransaction().rollback();
    }

    @Test
    public void createsRepositoryByInterface() {
        Object plain = new MyJpaRepositoryFactory(em).getRepository(PlainRepository.class);
        // An interface that does not extend MyJpaRepository gets a plain SimpleJpaRepository
        // behind its proxy.
        assertEquals(SimpleJpaRepository.class, AopProxyUtils.ultimateTargetClass(plain));
    }

    @Test
    public void nativeQueryToEntitiesMapsAndObjects() {
        String sql = "select * from Customer where name = :name";
        assertEquals("Bob", repo.findOneEntityByNativeQuery(sql, bob, Customer.class).name);
        // The map key is the upper-case column label as returned by the database.
        assertEquals("Bob", repo.findOneMapByNativeQuery(sql, bob).get("NAME"));
        // With no element type, the row is an Object[] in table column order, id then name.
        assertEquals("Bob", ((Object[]) repo.findOneObjectByNativeQuery(sql, bob))[1]);
    }

    @Test
    public void nativeQueryCountAndPages() {
        String sql = "select * from Customer where name <> :name order by name";
        // The rows other than Bob sort as Ann, Cy. Page index 1 of size 1 gives offset 1, which is
        // Cy, while the count query, with its order by removed, reports 2.
        Page<Customer> page = repo.findPageByNativeQuery(sql, bob, PageRequest.of(1, 1), Customer.class);
        assertEquals("Cy", page.getContent().get(0).name);
        assertEquals(2, page.getTotalElements());
    }

    @Test
    public void hqlQueriesCountAndPages() {
        // A query with no match yields null, not an exception.
        assertNull(repo.findOneByHql("from Customer where name = :name", Collections.singletonMap("name", "Zed")));
        Page<Customer> page = repo.findPageByHql("from Customer where name <> :name order by name", bob, PageRequest.of(1, 1));
        assertEquals("Cy", page.getContent().get(0).name);
        assertEquals(2, page.getTotalElements());
    }

    @Test
    public void refreshReloadsEntity() {
        Customer first = repo.findAllByHql("from Customer", null).get(0);
        first.name = "Zed";
        repo.refresh(first);
        // Refresh reloads the row from the database and discards the unsaved in-memory change.
        assertNotEquals("Zed", first.name);
    }

    @Test
    public void runsNamedQueries() {
        NamedQueryRepository named = new MyJpaRepositoryFactory(em).getRepository(NamedQueryRepository.class);
        // The keys are resolved through the bundle before execution, one as native SQL and one as
        // HQL.
        assertEquals("Bob", named.findOneObjectByNativeQuery("nameByName", bob));
        assertEquals(2, named.countHqlResult("othersByName", bob));
    }

    @Test
    public void dialectMapsNationalTypes() {
        assertEquals("nchar(1)", new SqlServer2008Dialect().getTypeName(Types.NCHAR));
        assertEquals("string", new SqlServer2008Dialect().getHibernateTypeName(Types.NVARCHAR));
    }
}
