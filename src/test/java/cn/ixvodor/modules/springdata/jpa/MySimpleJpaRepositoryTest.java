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

import cn.ixvodor.modules.springdata.jpa.hibernate.dialect.SqlServer2008Dialect;

public class MySimpleJpaRepositoryTest {

    @Entity(name = "Customer")
    public static class Customer {
        @Id
        @GeneratedValue
        Long id;
        @Nationalized
        String name;
    }

    public interface CustomerRepository extends MyJpaRepository<Customer, Long> {
    }

    public interface PlainRepository extends JpaRepository<Customer, Long> {
    }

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
        em.flush();
    }

    @After
    public void rollback() {
        em.getTransaction().rollback();
    }

    @Test
    public void createsRepositoryByInterface() {
        PlainRepository plain = new MyJpaRepositoryFactory(em).getRepository(PlainRepository.class);
        assertEquals(SimpleJpaRepository.class, AopProxyUtils.ultimateTargetClass(plain));
        assertEquals(MySimpleJpaRepository.class, AopProxyUtils.ultimateTargetClass(repo));
    }

    @Test
    public void nativeQueryToEntities() {
        assertEquals("Bob", repo.findOneEntityByNativeQuery("select * from Customer where name = :name", bob, Customer.class).name);
    }

    @Test
    public void nativeQueryToMaps() {
        assertEquals("Bob", repo.findOneMapByNativeQuery("select name from Customer where name = :name", bob).get("NAME"));
    }

    @Test
    public void nativeQueryToObjects() {
        assertEquals("Bob", repo.findOneObjectByNativeQuery("select name from Customer where name = :name", bob));
    }

    @Test
    public void nativeQueryCountAndPages() {
        String sql = "select * from Customer where name <> :name order by name";
        Page<Customer> page = repo.findPageByNativeQuery(sql, bob, PageRequest.of(1, 1), Customer.class);
        assertEquals("Cy", page.getContent().get(0).name);
        assertEquals(2, page.getTotalElements());
        assertEquals("Ann", repo.findPageByNativeQuery(sql, bob, PageRequest.of(0, 1)).getContent().get(0).get("NAME"));
        assertEquals(2, repo.findPageObjectsByNativeQuery(sql, bob, PageRequest.of(0, 2)).getNumberOfElements());
    }

    @Test
    public void hqlQueries() {
        String hql = "from Customer where name = :name";
        assertEquals("Bob", repo.findOneByHql(hql, bob).name);
        assertNull(repo.findOneByHql(hql, Collections.singletonMap("name", "Zed")));
    }

    @Test
    public void hqlCountAndPages() {
        String hql = "select c from Customer c where c.name <> :name order by c.name";
        Page<Customer> page = repo.findPageByHql(hql, bob, PageRequest.of(1, 1));
        assertEquals("Cy", page.getContent().get(0).name);
        assertEquals(2, page.getTotalElements());
    }

    @Test
    public void refreshReloadsEntity() {
        Customer first = repo.findAllByHql("from Customer", null).get(0);
        em.createNativeQuery("update Customer set name = :name").setParameter("name", "Zed").executeUpdate();
        repo.refresh(first);
        assertEquals("Zed", first.name);
    }

    @Test
    public void dialectMapsNationalTypes() {
        SqlServer2008Dialect dialect = new SqlServer2008Dialect();
        assertEquals("nchar(1)", dialect.getTypeName(Types.NCHAR));
        assertEquals("string", dialect.getHibernateTypeName(Types.NVARCHAR));
    }
}
