/*
 * Spring Data JPA repository factory that gives every repository interface extending
 * MyJpaRepository a MySimpleJpaRepository, so the dynamic query methods have an implementation.
 * Other repositories fall back to the standard SimpleJpaRepository. getTargetRepository builds the
 * instance and getRepositoryBaseClass reports its class, and both branch on the same
 * isCustomDynamicQuery test so they stay in agreement.
 */
package cn.ixvodor.modules.springdata.jpa;

import java.io.Serializable;

import javax.persistence.EntityManager;

import org.springframework.data.jpa.repository.support.JpaEntityInformation;
import org.springframework.data.jpa.repository.support.JpaRepositoryFactory;
import org.springframework.data.jpa.repository.support.JpaRepositoryImplementation;
import org.springframework.data.jpa.repository.support.SimpleJpaRepository;
import org.springframework.data.repository.core.RepositoryInformation;
import org.springframework.data.repository.core.RepositoryMetadata;

/**
 * Description:自定义RepositoryFactory,MyJpaRepository的子接口将采用自定义的动态查询实现
 */
public class MyJpaRepositoryFactory extends JpaRepositoryFactory {

    public MyJpaRepositoryFactory(EntityManager entityManager) {
        super(entityManager);
    }

    /**
     * 创建查询解析类的实例
     * 替换默认的SimpleJpaRepository
     * 其他情况利用反射机制生成
     */
    @Override
    protected JpaRepositoryImplementation<?, ?> getTargetRepository(RepositoryInformation information, EntityManager entityManager) {
        JpaEntityInformation<?, Serializable> entityInformation = getEntityInformation(information.getDomainType());
        // Custom repositories are constructed directly and also receive the repository interface;
        // others go through reflection on the base class chosen by getRepositoryBaseClass.
        return isCustomDynamicQuery(information.getRepositoryInterface())
                ? new MySimpleJpaRepository<>(entityInformation, entityManager, information.getRepositoryInterface())
                : getTargetRepositoryViaReflection(information, entityInformation, entityManager);
    }
    /**
     * 设置Repository基类
     * 设置自定义SimpleJpaRepository
     */
    @Override
    protected Class<?> getRepositoryBaseClass(RepositoryMetadata metadata) {
        if (isCustomDynamicQuery(metadata.getRepositoryInterface())) {
            return MySimpleJpaRepository.class;
        }
        return SimpleJpaRepository.class;
    }

    /**
     * True for MyJpaRepository itself and for any interface extending it at any depth.
     */
    private boolean isCustomDynamicQuery(Class<?> repositoryInterface) {
        return MyJpaRepository.class.isAssignableFrom(repositoryInterface);
    }
}
