/*
 * Builds a MyBatis SqlSessionFactory in code at startup, using the connection settings that
 * ImportFileTreeService supplies. It sets up an unpooled data source and JDBC transactions,
 * registers the UserToken alias and MybatisMapper, then creates the token table through that
 * mapper. getMapper returns a MybatisMapper backed by a new SqlSessionManager, so callers never
 * hold a session themselves.
 */
package net.vellaren.modules.dbquery.service;

import javax.annotation.PostConstruct;

import net.vellaren.file.service.ImportFileTreeService;
import net.vellaren.modules.dbquery.mapper.MybatisMapper;
import net.vellaren.modules.user.entity.UserToken;

import org.apache.ibatis.datasource.unpooled.UnpooledDataSource;
import org.apache.ibatis.mapping.Environment;
import org.apache.ibatis.session.Configuration;
import org.apache.ibatis.session.SqlSession;
import org.apache.ibatis.session.SqlSessionFactory;
import org.apache.ibatis.session.SqlSessionFactoryBuilder;
import org.apache.ibatis.session.SqlSessionManager;
import org.apache.ibatis.transaction.TransactionFactory;
import org.apache.ibatis.transaction.jdbc.JdbcTransactionFactory;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.stereotype.Service;

@Service
public class MybatisService {
	@Autowired
	private ImportFileTreeService fileTreeService;
	/**
	 * Set only by init; getMapper depends on init having run first.
	 */
	private  SqlSessionFactory sqlSessionFactory;
	@PostConstruct 
	public void init(){
		// Unpooled, so each session opens its own new connection from these settings.
		UnpooledDataSource ds=new UnpooledDataSource();
		ds.setDriver(fileTreeService.getDriverClass());
		ds.setUrl(fileTreeService.getDbUrl());
		ds.setUsername(fileTreeService.getDbUsername());
		ds.setPassword(fileTreeService.getDbPassword());
		TransactionFactory transactionFactory = new JdbcTransactionFactory();
		Environment environment = new Environment("Test", transactionFactory, ds);
		Configuration configuration = new Configuration(environment);
		configuration.setLazyLoadingEnabled(true);
		// Mapper method parameters are referred to as param1, param2 and so on, rather than by
		// their declared names.
		configuration.setUseActualParamName(false);
		configuration.getTypeAliasRegistry().registerAlias(UserToken.class);
		configuration.addMapper(MybatisMapper.class);
		sqlSessionFactory = new SqlSessionFactoryBuilder().build(configuration);
		// Runs last, after the mapper is registered, so the token table exists by the time init
		// returns.
		getMapper().createTokenTable();
	}
	
	public  MybatisMapper getMapper(){
		// each call runs in its own session, committed and closed after it: a token written here
		// must reach AdminAuthorizationFilter's own connection
		SqlSession session=SqlSessionManager.newInstance(sqlSessionFactory);
		return session.getMapper(MybatisMapper.class);
	}
}
