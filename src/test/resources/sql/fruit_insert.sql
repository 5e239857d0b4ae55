insert into example_fruit (name, price) values ('#{#name}', #{#price})
