package com.obleza.datapushers.mysql;

import com.obleza.datapushers.sqlbased.DataFieldDefinitionSQLBased;

/**
 * A metric field of a MySQL practice database; its SQL config is read by DataFieldDefinitionSQLBased.
 */
public class DataFieldDefinitionMySQL extends DataFieldDefinitionSQLBased
{
}
