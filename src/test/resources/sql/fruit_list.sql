select name, price from example_fruit where price >= #{#min ?: 0} order by price
