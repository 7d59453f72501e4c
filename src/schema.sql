-- Base de dados do TorveNor: mariadb -u root < src/schema.sql
CREATE DATABASE IF NOT EXISTS torvenor;
USE torvenor;

-- IMEI das unidades G103 e MT20 e o seu unitid
CREATE TABLE IF NOT EXISTS unidade (
	imei VARCHAR(32) NOT NULL PRIMARY KEY,
	unitid VARCHAR(64) NOT NULL
);

-- comandos a enviar a unidade apos a sua proxima mensagem
CREATE TABLE IF NOT EXISTS pendente (
	id INT NOT NULL AUTO_INCREMENT PRIMARY KEY,
	unitid VARCHAR(64) NOT NULL,
	comando VARCHAR(255) NOT NULL
);

CREATE TABLE IF NOT EXISTS posicao (
	id INT NOT NULL AUTO_INCREMENT PRIMARY KEY,
	unitid VARCHAR(64) NOT NULL,
	data DATETIME NOT NULL,
	latitude DOUBLE,
	longitude DOUBLE,
	velocidade INT,
	rumo INT,
	altitude INT,
	satelites INT,
	razao INT,
	inputs INT,
	outputs INT,
	analog1 DOUBLE,
	analog2 DOUBLE,
	INDEX (unitid)
);
