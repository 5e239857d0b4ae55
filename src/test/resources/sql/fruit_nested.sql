#{#sql.getSQL('fruit_list', {min: #min})}
